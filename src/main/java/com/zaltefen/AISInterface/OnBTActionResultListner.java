/*
 * Listener for scan results and link outcome; MyBluetoothGattCallBack passes true on link up,
 * false on drop or failure.
 */
package com.zaltefen.AISInterface;

import android.bluetooth.BluetoothDevice;

public interface OnBTActionResultListner {

	public void scanDevFound(BluetoothDevice device);
	public void onScanCompleted();
	public void onConnectResult(boolean success);
}
