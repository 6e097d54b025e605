package com.zaltefen.AISInterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtApplication;

/**
 * Joins MyBluetoothGattCallBack to the native side: the Qt program calls the static methods, and
 * what the link reports goes back to it through MyJavaCallback. The native side knows devices by
 * name and address only.
 */
public class BLEInterface implements OnBTActionResultListner, DataReceiver, onBLEActionListner {

    /**
     * How long a scan runs before it is stopped and reported complete, in milliseconds.
     */
    private static final long SCAN_PERIOD = 10000;

    private static BLEInterface sInstance;

    private final MyBluetoothGattCallBack mGattCallBack = new MyBluetoothGattCallBack(this, this, this);

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Addresses found in the current scan, so that each device is reported once.
     */
    private final Set<String> mFoundAddresses = new HashSet<String>();

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mFoundAddresses.add(result.getDevice().getAddress())) {
                scanDevFound(result.getDevice());
            }
        }
    };

    private static synchronized BLEInterface instance() {
        if (sInstance == null) {
            sInstance = new BLEInterface();
        }
        return sInstance;
    }

    /**
     * Scans for SCAN_PERIOD; each device found reaches scanDevFound, the end onScanCompleted.
     */
    public static void startScan() {
        final BLEInterface ble = instance();
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ble.mFoundAddresses.clear();
        scanner.startScan(ble.mScanCallback);
        ble.mHandler.postDelayed(new Runnable() {
            public void run() {
                scanner.stopScan(ble.mScanCallback);
                ble.onScanCompleted();
            }
        }, SCAN_PERIOD);
    }

    /**
     * The outcome reaches onConnectResult; once connected, the services are discovered.
     */
    public static void connectDevice(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        instance().mGattCallBack.connectDevice(QtApplication.getAppContext(), device);
    }

    public static void setServiceUUID(String serviceUUID) {
        instance().mGattCallBack.setServiceUUID(serviceUUID);
    }

    public static boolean getDeviceConnectedStatus() {
        return instance().mGattCallBack.getDeviceConnectedStatus();
    }

    public static boolean sendData(byte[] data) {
        return instance().mGattCallBack.sendData(data);
    }

    public static void disconnectDevice() {
        instance().mGattCallBack.disconnectDevice();
    }

    @Override
    public void scanDevFound(BluetoothDevice device) {
        MyJavaCallback.scanDevFound(device.getName(), device.getAddress());
    }

    @Override
    public void onScanCompleted() {
        MyJavaCallback.onScanCompleted();
    }

    @Override
    public void onConnectResult(boolean success) {
        MyJavaCallback.onConnectResult(success ? 1 : 0);
        if (success) {
            mGattCallBack.discoverServices();
        }
    }

    @Override
    public void dataReceive(byte[] value, String uuid) {
        MyJavaCallback.dataReceive(uuid, MyBluetoothGattCallBack.ByteArraryToHexString(value));
    }

    @Override
    public void dataSent(byte[] value) {
        MyJavaCallback.dataSent(MyBluetoothGattCallBack.ByteArraryToHexString(value));
    }

    @Override
    public void writeSuccessfully() {
        Log.d("TS5", "write completed");
    }
}
