package com.zaltefen.AISInterface;

/**
 * Receives the bytes that MyBluetoothGattCallBack reads from RX and has written to TX.
 */
public interface DataReceiver {
    public void dataReceive(byte[] value, String uuid);

    public void dataSent(byte[] value);
}
