/*
 * Each shadowed DfuCallback method here only records its name and arguments in NativeCalls, in
 * call order.
 */
package com.zaltefen.stubs;

import com.zaltefen.dfu.DfuCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of DfuCallback: Robolectric routes its native methods here, and
 * each call goes to NativeCalls.
 */
@Implements(DfuCallback.class)
public class ShadowDfuCallback {
    @Implementation
    protected static void onDfuStateChange(int currentState) {
        NativeCalls.record("onDfuStateChange", currentState);
    }

    @Implementation
    protected static void onFileTransferStarted() {
        NativeCalls.record("onFileTransferStarted");
    }

    @Implementation
    protected static void onFileTransferCompleted() {
        NativeCalls.record("onFileTransferCompleted");
    }

    @Implementation
    protected static void onFileTranfering(int progress) {
        NativeCalls.record("onFileTranfering", progress);
    }

    @Implementation
    protected static void onError(String errorMessage, int errorCode) {
        NativeCalls.record("onError", errorMessage, errorCode);
    }
}
