/*
 * Drives BLEInterface's static entry points against Robolectric's Bluetooth shadows and checks the
 * ordered strings that NativeCalls recorded. connect() makes the shadow GATT offer a service and
 * report the link as up, and that report sets off service discovery through onConnectResult. Scan
 * tests hand results to the registered ScanCallback themselves, then advance the main looper past
 * SCAN_PERIOD so that the delayed stop runs. Later events, such as a notification, a dropped link
 * or a failed discovery, are raised by calling the captured BluetoothGattCallback directly.
 */
package com.zaltefen.AISInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.zaltefen.stubs.NativeCalls;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The device is Robolectric's Bluetooth shadows; the result is what reached the native side. */
@RunWith(RobolectricTestRunner.class)
public class BLEInterfaceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard client configuration descriptor; the connect test expects
     * ENABLE_NOTIFICATION_VALUE to be written into it on RX.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The native side starts with no link, as the app does. */
    @Before
    public void noLinkYet() {
        // BLEInterface is a lazy singleton that owns the GATT callback and the found-address set,
        // so clearing it stops a link or scan from an earlier test from leaking into this one.
        ReflectionHelpers.setStaticField(BLEInterface.class, "sInstance", null);
        // The record is a static list shared by every test, so it must be emptied before each one.
        NativeCalls.calls.clear();
        shadowOf(adapter).setEnabled(true);
    }

    /** A UART service holding RX (with its notification descriptor) and TX, as asked. */
    private static BluetoothGattService uart(boolean withRx, boolean withTx) {
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (withRx) {
            // RX carries the descriptor because the connection code switches notifications on
            // through it; without RX the expected result is error -2.
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
        }
        if (withTx) {
            service.addCharacteristic(new BluetoothGattCharacteristic(TX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /** Connects to ADDRESS, whose device offers the service and accepts the connection. */
    private BluetoothGatt connect(BluetoothGattService service) {
        BLEInterface.connectDevice(ADDRESS);
        // A device at the same address can be connected more than once in a test, as the
        // disconnect test does, so the last GATT in the list is the one just opened.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service has to be registered before the connection is reported, because the report
        // leads straight to discoverServices.
        shadowOf(gatt).addDiscoverableService(service);
        // This fires onConnectionStateChange as connected, which reaches
        // BLEInterface.onConnectResult(true), then onConnectResult(1) on the native side, then
        // discovery.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private static String lastNativeCall() {
        // Throws if nothing was recorded, so a test calling this expects at least one native call.
        return NativeCalls.calls.get(NativeCalls.calls.size() - 1);
    }

    @Test
    public void scanReportsEachDeviceOnceThenTheEnd() {
        BluetoothDevice sensor = adapter.getRemoteDevice(ADDRESS);
        shadowOf(sensor).setName("AIS");
        // No name is set, so this device is reported with a null name.
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:02");

        BLEInterface.startScan();
        // The callback that startScan registered; it is the only one, so the first from the
        // iterator is it.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The sensor appears twice: mFoundAddresses.add returns false the second time, so three
        // results give two scanDevFound calls.
        for (BluetoothDevice found : List.of(sensor, other, sensor)) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found, null, -60, 0));
        }
        // Ten seconds equals SCAN_PERIOD (10000 ms), so the posted Runnable runs, stops the scan
        // and reports onScanCompleted; any shorter and neither would happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(List.of("scanDevFound(AIS, C0:FF:EE:00:00:01)", "scanDevFound(null, C0:FF:EE:00:00:02)",
                "onScanCompleted()"), NativeCalls.calls);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectDiscoversTheUartServiceAndSwitchesNotificationsOn() {
        BluetoothGattService service = uart(true, true);

        connect(service);

        // Discovery reports the service and then each characteristic, and ends with error code 0
        // once RX and TX are both found.
        assertEquals(List.of("onConnectResult(1)", "onServiceDiscovered(" + UART + ")",
                "onCharectersticsDiscovered(" + RX + ")", "onCharectersticsDiscovered(" + TX + ")",
                "onBLE_ErrorRecived(0)"), NativeCalls.calls);
        assertTrue(BLEInterface.getDeviceConnectedStatus());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                service.getCharacteristic(RX).getDescriptor(CLIENT_CONFIG).getValue());
    }

    @Test
    public void sendWritesTheBytesToTx() {
        BluetoothGatt gatt = connect(uart(true, true));

        assertTrue(BLEInterface.sendData(new byte[] {0x01, (byte) 0xAB}));

        assertArrayEquals(new byte[] {0x01, (byte) 0xAB}, shadowOf(gatt).getLatestWrittenBytes());
        // The sent bytes reach the native side as uppercase hex, two digits a byte: 0x01, 0xAB
        // gives "01AB".
        assertEquals("dataSent(01AB)", lastNativeCall());
    }

    @Test
    public void receiveForwardsAnRxNotification() {
        BluetoothGattService service = uart(true, true);
        BluetoothGatt gatt = connect(service);
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX);
        rx.setValue(new byte[] {0x0A, (byte) 0xFF});

        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);

        // The test expects the uuid argument to arrive as null, and 0x0A, 0xFF to become "0AFF".
        assertEquals("dataReceive(null, 0AFF)", lastNativeCall());
    }

    @Test
    public void disconnectOrALostLinkClosesItAndReportsIt() {
        BluetoothGatt gatt = connect(uart(true, true));

        BLEInterface.disconnectDevice();

        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("onConnectResult(0)", lastNativeCall());
        assertFalse(BLEInterface.getDeviceConnectedStatus());

        // The singleton stays, so this reconnects with the same BLEInterface after the manual
        // disconnect.
        gatt = connect(uart(true, true));
        // 8: the link timed out, as when the device goes out of range.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);

        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("onConnectResult(0)", lastNativeCall());
        assertFalse(BLEInterface.getDeviceConnectedStatus());
    }

    @Test
    public void discoveryFailuresReachTheNativeSideAsErrorCodes() {
        // A service with a random UUID has no UART service for discovery to find, which is
        // expected to give -1.
        connect(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertEquals("onBLE_ErrorRecived(-1)", lastNativeCall());

        // Each case starts from a fresh singleton and an empty record, as a new test would.
        noLinkYet();
        connect(uart(false, true));
        assertEquals("onBLE_ErrorRecived(-2)", lastNativeCall());

        noLinkYet();
        BluetoothGatt gatt = connect(uart(true, false));
        assertEquals("onBLE_ErrorRecived(-2)", lastNativeCall());
        // With TX missing, the device does not count as connected, though the link itself is up.
        assertFalse(BLEInterface.getDeviceConnectedStatus());

        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals("onBLE_ErrorRecived(-3)", lastNativeCall());
        // A status other than GATT_FAILURE is expected to give -4 instead of -3.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, 133);
        assertEquals("onBLE_ErrorRecived(-4)", lastNativeCall());
    }

    @Test
    public void sendingWithNoLinkReturnsFalse() {
        // No connection was made in this test, so there is no TX to write to.
        assertFalse(BLEInterface.sendData(new byte[] {0x01}));
    }
}
