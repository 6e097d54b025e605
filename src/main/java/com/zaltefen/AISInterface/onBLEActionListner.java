/*
 * Notified by MyBluetoothGattCallBack after each write the peripheral reports as successful.
 */
package com.zaltefen.AISInterface;

public interface onBLEActionListner
{
  public void writeSuccessfully();
}
