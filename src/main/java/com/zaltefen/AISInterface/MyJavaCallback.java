/*
 * Declares static native entry points implemented outside Java; MyBluetoothGattCallBack calls the
 * service, characteristic and status methods, while the remaining methods carry scan, connection
 * and data events the same way.
 */
package com.zaltefen.AISInterface;

public class MyJavaCallback {
    public static native void dataReceive(String uuid, String dataBytes);

    public static native void dataSent(String uuid);

    public static native void dataReceive(byte[] value);

    public static native void scanDevFound(String devName, String devAddr);

    public static native void onScanCompleted();

    public static native void onConnectResult(int success);
    public static native void onBLE_ErrorRecived(int errorCode);
    public static native void onServiceDiscovered(String s);
    public static native void onCharectersticsDiscovered(String s);

}
