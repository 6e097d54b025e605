/*
 * Static native hooks matching part of DFUManagerCallbacks, passing state, transfer and error
 * events to native code; progress is an int here.
 */
package com.zaltefen.dfu;

public class DfuCallback {

    public static native void onDfuStateChange(int currentState);

    public static native void onFileTransferStarted();

    public static native void onFileTransferCompleted();

    public static native void onFileTranfering(int progress);

    public static native void onError(String errorMessage, int errorCode);
}
