/*
 * Launches MyActivity from the manifest's launcher intent and checks that it runs under
 * QtApplication and how connectBluetooth behaves with Bluetooth off and on. The answer to the
 * enable request is read back from the log lines tagged "Qt".
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /** Launches the app's launcher activity as Android does, from the manifest. */
    static MyActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity that the manifest marks as launcher, as the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MyActivity.class, launcher).setup().get();
    }

    @Test
    public void appStartsMyActivityUnderQtApplication() {
        MyActivity activity = launch();

        assertEquals("com.belrino.tlc", activity.getPackageName());
        // QtApplication keeps itself in onCreate, so getAppContext returns this same application.
        assertSame(activity.getApplication(), QtApplication.getAppContext());
        assertEquals(QtApplication.class, activity.getApplication().getClass());
    }

    @Test
    public void connectBluetoothAsksToSwitchBluetoothOnAndLogsTheAnswer() {
        // With Bluetooth off, connectBluetooth is expected to ask for it with
        // ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MyActivity activity = launch();

        activity.connectBluetooth();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Two answers are delivered to the same request, accept then decline, and each is logged
        // in turn.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("onActivityResult entered", "User accepted to enable Bluetooth",
                "onActivityResult entered", "User declined to enable Bluetooth"), qtLog());
    }

    @Test
    public void connectBluetoothAsksNothingWhenBluetoothIsOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MyActivity activity = launch();

        activity.connectBluetooth();

        // With Bluetooth already on, no request is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static List<String> qtLog() {
        // Lines starting with "MyActivity constructor" are dropped, so only the onActivityResult
        // lines are compared.
        return ShadowLog.getLogsForTag("Qt").stream().map(log -> log.msg)
                .filter(msg -> !msg.startsWith("MyActivity constructor")).collect(Collectors.toList());
    }
}
