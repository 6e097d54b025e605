/*
 * Each shadowed MyJavaCallback method here only records its name and arguments in NativeCalls; a
 * byte array is recorded as its element list.
 */
package com.zaltefen.stubs;

import com.zaltefen.AISInterface.MyJavaCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of MyJavaCallback: Robolectric routes its native methods here, and
 * each call goes to NativeCalls.
 */
@Implements(MyJavaCallback.class)
public class ShadowMyJavaCallback {
    @Implementation
    protected static void dataReceive(String uuid, String dataBytes) {
        NativeCalls.record("dataReceive", uuid, dataBytes);
    }

    @Implementation
    protected static void dataSent(String uuid) {
        NativeCalls.record("dataSent", uuid);
    }

    @Implementation
    protected static void dataReceive(byte[] value) {
        NativeCalls.record("dataReceive", value);
    }

    @Implementation
    protected static void scanDevFound(String devName, String devAddr) {
        NativeCalls.record("scanDevFound", devName, devAddr);
    }

    @Implementation
    protected static void onScanCompleted() {
        NativeCalls.record("onScanCompleted");
    }

    @Implementation
    protected static void onConnectResult(int success) {
        NativeCalls.record("onConnectResult", success);
    }

    @Implementation
    protected static void onBLE_ErrorRecived(int errorCode) {
        NativeCalls.record("onBLE_ErrorRecived", errorCode);
    }

    @Implementation
    protected static void onServiceDiscovered(String s) {
        NativeCalls.record("onServiceDiscovered", s);
    }

    @Implementation
    protected static void onCharectersticsDiscovered(String s) {
        NativeCalls.record("onCharectersticsDiscovered", s);
    }
}
