/*
 * Drives one BLE GATT link to a peripheral that has one characteristic the app writes to and one
 * whose notifications it receives. connectDevice opens the handle, the platform then reports
 * through onConnectionStateChange to OnBTActionResultListner, and the caller must then call
 * discoverServices. onServicesDiscovered picks the TX and RX characteristics from the configured
 * service, enables RX notifications and reports a status code to native code through
 * MyJavaCallback. sendData writes to TX, and the write and notification callbacks pass outgoing
 * and incoming bytes to DataReceiver and onBLEActionListner, while the connected flag and both
 * characteristics are shared state rebuilt for each connection.
 */
package com.zaltefen.AISInterface;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class MyBluetoothGattCallBack extends BluetoothGattCallback {

    /**
     * Service UUID
     */

    private String ENDEX_SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";

    /**
     * Characteristic whose notifications are enabled; each changed value is passed to
     * DataReceiver.dataReceive.
     */
    private final String RX_CHARECTERSTIC = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    /**
     * Characteristic that sendData writes to.
     */
    private final String TX_CHARECTERSTIC = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";

    /**
     * Descriptor looked up on the RX characteristic and written with ENABLE_NOTIFICATION_VALUE so
     * the peripheral starts notifying.
     */
    private final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private BluetoothDevice mBTDevice;

    /**
     * Handle from connectGatt; it is closed on disconnect or failure but the field keeps the
     * closed handle until the next connectDevice.
     */
    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mTxCharecterstics;

    private BluetoothGattCharacteristic mRxCharecterstics;

    private OnBTActionResultListner mBTActionResultItf;

    private onBLEActionListner mBLEActionListnerItf;

    private DataReceiver mDataReceiverItf;

    private int mDeviceConnectState;

    /**
     * True only once discovery found both characteristics; a successful link by itself does not
     * set it.
     */
    private boolean mIsDeviceConnected;

    /**
     * Any listener may be null; every callback checks before using one.
     */
    public MyBluetoothGattCallBack(OnBTActionResultListner itf, DataReceiver valueItf, onBLEActionListner bleActionItf) {
        mBTActionResultItf = itf;
        mDataReceiverItf = valueItf;
        mBLEActionListnerItf = bleActionItf;
        mIsDeviceConnected = false;
    }

    /**
     * Read by the next onServicesDiscovered, so it must be set before discoverServices to take
     * effect.
     */
    protected void setServiceUUID(String serviceUUID) {
        ENDEX_SERVICE_UUID = serviceUUID;
    }

    /**
     * @param bluetoothDevice connect this device
     */
    public void connectDevice(Context ctx, BluetoothDevice bluetoothDevice) {
        mBTDevice = bluetoothDevice;
        if (mBTDevice != null) {
            // autoConnect false makes one direct attempt. The outcome arrives in
            // onConnectionStateChange, not here. A null device leaves any earlier handle in place.
            // A new handle starts with none of the earlier handle's characteristics.
            mTxCharecterstics = null;
            mRxCharecterstics = null;
            mBluetoothGatt = mBTDevice.connectGatt(ctx, false, this);
        }
    }

    public void disconnectDevice() {
        if (mBluetoothGatt != null) {
            // Only requests the disconnect; the handle is closed later, when
            // onConnectionStateChange receives STATE_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Reflects discovery results rather than the raw link state, and is cleared on disconnect or
     * connection failure.
     */
    protected boolean getDeviceConnectedStatus() {
        return mIsDeviceConnected;
    }


    public void discoverServices() {
        // Needs a handle from an earlier connectDevice with a non-null device; results arrive in
        // onServicesDiscovered.
        mBluetoothGatt.discoverServices();
    }


    private void enableBLENotification(boolean isEnable) {
        if (mBluetoothGatt != null && mRxCharecterstics != null) {
            // This enables delivery on the phone side only; the descriptor write below is what
            // asks the peripheral to send, and a missing descriptor skips it.
            mBluetoothGatt.setCharacteristicNotification(mRxCharecterstics, isEnable);
            UUID uuid = UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG);
            BluetoothGattDescriptor descriptor = mRxCharecterstics
                    .getDescriptor(uuid);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }


    /**
     * Uppercase, two characters per byte, no separators; an empty array gives an empty string.
     * Example: {0x0A, (byte)0xF3} gives "0AF3".
     */
    public static String ByteArraryToHexString(byte[] ByteArray) {
        final char[] HexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
        char[] HexChars = new char[ByteArray.length * 2];
        int j = 0;
        int value = 0;

        for (; j < ByteArray.length; j++) {
            // Masking undoes sign extension, so (byte)0xF3, which is -13, becomes 243, whose high
            // nibble 15 gives 'F' and low nibble 3 gives '3'.
            value = ByteArray[j] & 0xFF;
            HexChars[j * 2] = HexArray[value >>> 4];
            HexChars[j * 2 + 1] = HexArray[value & 0x0F];
        }

        return new String(HexChars);

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.i("TS5", "RX found");
        if (mDataReceiverItf != null) {
            // Called once per notification on RX; the raw bytes are passed on with a null second
            // argument.
            mDataReceiverItf.dataReceive(characteristic.getValue(), null);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reports the outcome of a write queued by sendData.
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i("TS5", "TX found");
        // Both listeners are notified only when the peripheral accepted the write.
        if (status == BluetoothGatt.GATT_SUCCESS && mDataReceiverItf != null) {
            mDataReceiverItf.dataSent(characteristic.getValue());
        }
        if (status == BluetoothGatt.GATT_SUCCESS && mBLEActionListnerItf != null) {
            mBLEActionListnerItf.writeSuccessfully();
        }
    }


    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.i("TS5", "RX found READ");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Each discovery sends one code to onBLE_ErrorRecived: 0 when both characteristics were
        // found, -2 when either is missing, -1 when the service is absent, -3 for GATT_FAILURE and
        // -4 for any other status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService service = gatt.getService(UUID.fromString(ENDEX_SERVICE_UUID));
            if (service != null) {
                Log.d("TS5", " Service Chartecterstics found : " + service.getUuid());
                MyJavaCallback.onServiceDiscovered(service.getUuid().toString());
                List<BluetoothGattCharacteristic> charecterstics = service.getCharacteristics();
                int RX_MATCHED;
                int TX_MATCHED;
                for (int i = 0; i < charecterstics.size(); i++) {
                    Log.d("TS5", " Chartecterstics found : " + charecterstics.get(i).getUuid());
                    // compareTo returns 0 only for equal UUIDs, which is the match test; a
                    // characteristic that matches RX is not also tested against TX.
                    RX_MATCHED = charecterstics.get(i).getUuid().compareTo(UUID.fromString(RX_CHARECTERSTIC));
                    TX_MATCHED = charecterstics.get(i).getUuid().compareTo(UUID.fromString(TX_CHARECTERSTIC));
                    Log.d("TS5", " RX MATCHED  : " + RX_MATCHED + "  TX_MATCHED : " + TX_MATCHED);
                    if (RX_MATCHED == 0) {
                        mRxCharecterstics = charecterstics.get(i);
                        // Notifications are enabled as soon as RX is found, inside the loop,
                        // possibly before TX has been seen.
                        enableBLENotification(true);
                        MyJavaCallback.onCharectersticsDiscovered(mRxCharecterstics.getUuid().toString());
                    } else if (TX_MATCHED == 0) {
                        mTxCharecterstics = charecterstics.get(i);
                        MyJavaCallback.onCharectersticsDiscovered(mTxCharecterstics.getUuid().toString());
                    }
                }
                // Characteristics kept from an earlier discovery on the same handle also count
                // here, since they are reset only in connectDevice.
                if (mTxCharecterstics != null && mRxCharecterstics != null) {
                    Log.d("TS5", "Device ready to communicate");
                    mIsDeviceConnected = true;
                    MyJavaCallback.onBLE_ErrorRecived(0);
                } else {
                    mIsDeviceConnected = false;
                    Log.d("TS5", "Device Not ready");
                    MyJavaCallback.onBLE_ErrorRecived(-2);
                }
            } else {
                Log.d("TS5", "Requested service is not found in BLE device");
                MyJavaCallback.onBLE_ErrorRecived(-1);
            }
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            Log.d("TS5", "Fetching Bluetooth Sevice Failure ");
            MyJavaCallback.onBLE_ErrorRecived(-3);
        } else {
            Log.d("TS5", "Fetching Bluetooth Sevice Failure : " + status);
            MyJavaCallback.onBLE_ErrorRecived(-4);
        }
    }


    /**
     * Any non-success status ends the link: the handle is closed and the listener told.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.d("TS5", "Connection status : " + status);

        // STATE_CONNECTED only reports success to the listener and does not start discovery.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("TS5", "Connection State Changed to : " + newState);
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    mBluetoothGatt.close();
                    mIsDeviceConnected = false;
                    if (mBTActionResultItf != null) {
                        mBTActionResultItf.onConnectResult(false);
                    }
                    Log.d("TS5", "Disconnected to Device");

                    break;

                case BluetoothProfile.STATE_CONNECTED:
                    Log.d("TS5", "Connected to Device ");
                    if (mBTActionResultItf != null) {
                        mBTActionResultItf.onConnectResult(true);
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.d("TS5", "Connecting to Device ");
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d("TS5", "Disconnecting to Device ");
                    break;

                default:
                    break;
            }

        } else {
            Log.d("TS5", "Connection Failed : ");
            // Closing the handle here means a new connectDevice call is needed for any further
            // attempt.
            mBluetoothGatt.close();
            mIsDeviceConnected = false;
            if (mBTActionResultItf != null) {
                mBTActionResultItf.onConnectResult(false);
            }
        }
    }

    protected boolean sendData(byte[] data) {
        boolean writeFlag = false;
        if (data != null && mTxCharecterstics != null && mBluetoothGatt != null) {
            // WRITE_TYPE_DEFAULT asks for an acknowledged write, so onCharacteristicWrite carries
            // the peripheral's response.
            mTxCharecterstics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mTxCharecterstics.setValue(data);
            // True means only that the write was queued; false covers null data, no TX
            // characteristic yet, no handle, or refusal by the platform.
            writeFlag = mBluetoothGatt.writeCharacteristic(mTxCharecterstics);
        }
        return writeFlag;
    }

}
