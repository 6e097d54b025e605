package com.zaltefen.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Joins DfuFragment to the native side: the Qt program calls uploadFirmware, and what the update
 * reports goes back to it through DfuCallback. The fragment is a plain object, not added to an
 * activity, so it hears the DFU library's broadcasts through registerReceiver().
 */
public class DFUManager implements DFUManagerCallbacks {

    private static DFUManager sInstance;

    private final DfuFragment mDfuFragment = new DfuFragment();

    private DFUManager() {
        mDfuFragment.setGattCallbacks(this);
        mDfuFragment.registerReceiver();
    }

    /**
     * Uploads a .hex or .bin firmware file to the device at this address.
     */
    public static synchronized void uploadFirmware(String path, String address) {
        if (sInstance == null) {
            sInstance = new DFUManager();
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        sInstance.mDfuFragment.onUploadClicked(path, device);
    }

    @Override
    public void onDFUServiceFound() {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void onDeviceConnected() {
    }

    @Override
    public void onFileTranfering(long progress) {
        DfuCallback.onFileTranfering((int) progress);
    }

    @Override
    public void onFileTransferStarted() {
        DfuCallback.onFileTransferStarted();
    }

    @Override
    public void onFileTransferCompleted() {
        DfuCallback.onFileTransferCompleted();
    }

    @Override
    public void onFileTransferValidation() {
    }

    @Override
    public void onError(String errorMessage, int errorCode) {
        DfuCallback.onError(errorMessage, errorCode);
    }

    @Override
    public void onDfuStateChange(int state) {
        DfuCallback.onDfuStateChange(state);
    }
}
