/*
 * Callback contract for a DFU process, reporting link changes, file-transfer start, progress,
 * completion and validation, errors with a code, and integer state changes.
 */
package com.zaltefen.dfu;

public interface DFUManagerCallbacks {

    public void onDFUServiceFound();

    // Disconnected from the device
    public void onDeviceDisconnected();

    // Connected to the device
    public void onDeviceConnected();

    public void onFileTranfering(long progress);

    public void onFileTransferStarted();

    public void onFileTransferCompleted();

    public void onFileTransferValidation();

    public void onError(String errorMessage, int errorCode);

    public void onDfuStateChange(int state);

}
