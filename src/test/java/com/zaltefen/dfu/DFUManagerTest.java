/*
 * Checks that DFUManager.uploadFirmware starts DfuService with the right extras or reports why it
 * did not, and that the DFU library's local broadcasts are turned into DfuCallback calls.
 * Broadcasts go through LocalBroadcastManager, which delivers on the main looper, so the test
 * idles that looper before checking the record.
 */
package com.zaltefen.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltefen.stubs.NativeCalls;

import java.io.File;
import java.util.List;

import no.nordicsemi.android.error.GattError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The result is what reached the native side. DFUManager keeps its one instance across tests, as
 * the app does: its receiver lives in the process-wide LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class DFUManagerTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * The .hex ending is what makes the upload go ahead as an application image with the
     * octet-stream MIME type.
     */
    private static final String HEX = "/sdcard/firmware/app.hex";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyRecord() {
        // Only the record is reset; the DFUManager singleton and its registered receiver stay.
        NativeCalls.calls.clear();
    }

    @Test
    public void uploadingAHexStartsDfuServiceForTheDevice() {
        DFUManager.uploadFirmware(HEX, ADDRESS);

        // The intent that the upload passed to startService, taken from the application shadow.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        assertEquals(HEX, service.getStringExtra(DfuService.EXTRA_FILE_PATH));
        // The file is passed both as a plain path and as a file Uri.
        assertEquals(Uri.fromFile(new File(HEX)), service.getParcelableExtra(DfuService.EXTRA_FILE_URI, Uri.class));
        assertEquals(DfuService.TYPE_APPLICATION, service.getIntExtra(DfuService.EXTRA_FILE_TYPE, 0));
        assertEquals(DfuService.MIME_TYPE_OCTET_STREAM, service.getStringExtra(DfuService.EXTRA_FILE_MIME_TYPE));
        // Starting the service reports nothing to the native side; reports come only from the
        // later broadcasts.
        assertTrue(NativeCalls.calls.isEmpty());
    }

    @Test
    public void theLibrarysBroadcastsReachDfuCallback() {
        DFUManager.uploadFirmware(HEX, ADDRESS);
        LocalBroadcastManager library = LocalBroadcastManager.getInstance(app);

        // Expected mapping: connecting gives state 4, a plain percentage goes to onFileTranfering,
        // completed gives state 6 and aborted gives state -1.
        for (int progress : new int[] {DfuService.PROGRESS_CONNECTING, 42, DfuService.PROGRESS_COMPLETED,
                DfuService.PROGRESS_ABORTED}) {
            library.sendBroadcast(new Intent(DfuService.BROADCAST_PROGRESS).putExtra(DfuService.EXTRA_DATA, progress));
        }
        // The error broadcast is expected to produce an onError whose message is built with
        // GattError.parse, followed by state 7.
        library.sendBroadcast(new Intent(DfuService.BROADCAST_ERROR).putExtra(DfuService.EXTRA_DATA, 0x1085));
        // LocalBroadcastManager only queues the broadcasts; running the main looper delivers them
        // to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onDfuStateChange(4)", "onFileTranfering(42)", "onDfuStateChange(6)",
                "onDfuStateChange(-1)", "onError(Upload failed: " + GattError.parse(0x1085) + " (133), 1)",
                "onDfuStateChange(7)"), NativeCalls.calls);
    }

    @Test
    public void anInvalidFileNoDeviceOrARunningUpdateStartsNothing() {
        // A name ending in neither .hex nor .bin is refused with code 101, and no service starts.
        DFUManager.uploadFirmware("/sdcard/firmware/notes.txt", ADDRESS);
        assertEquals(List.of("onError(Invalid File, 101)"), NativeCalls.calls);
        assertNull(shadowOf(app).getNextStartedService());

        // uploadFirmware always resolves a device from the address, so the null-device case can
        // only be reached by calling the fragment itself.
        DfuFragment fragment = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(DFUManager.class, "sInstance"), "mDfuFragment");
        NativeCalls.calls.clear();
        fragment.onUploadClicked(HEX, null);
        assertEquals(List.of("onError(No device selected, 101)"), NativeCalls.calls);
        assertNull(shadowOf(app).getNextStartedService());

        // Listing DfuService among the running services makes the fragment see an update already
        // under way.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DfuService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        NativeCalls.calls.clear();
        DFUManager.uploadFirmware(HEX, ADDRESS);
        assertEquals(List.of("onError(DFU already running, 101)"), NativeCalls.calls);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theNotificationOpensNotificationActivityWhichClosesAtOnce() {
        Class<? extends Activity> target = new DfuService().getNotificationTarget();

        assertEquals(NotificationActivity.class, target);
        // NotificationActivity closes itself as soon as it is created.
        assertTrue(Robolectric.buildActivity(target).create().get().isFinishing());
    }
}
