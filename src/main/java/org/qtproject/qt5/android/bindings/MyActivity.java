/*
 * Extends the Qt activity so Bluetooth can be switched on: connectBluetooth launches the system
 * enable prompt when the default adapter is off, and the user's answer returns through
 * onActivityResult, where it is only logged.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;


public class MyActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    /**
     * Tags the enable prompt so onActivityResult can match its result; results carrying any other
     * code are ignored.
     */
    private final static int ENABLE_BLUETOOTH_REQUEST = 1;
    /**
     * Set only by connectBluetooth, so it stays null until that runs.
     */
    private BluetoothAdapter bluetoothAdapter;

    public MyActivity()
    {
        Log.d("Qt", "MyActivity constructor called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("Qt", "onActivityResult entered");

        if (requestCode == ENABLE_BLUETOOTH_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                //Bluetooth is now Enabled
                Log.d("Qt", "User accepted to enable Bluetooth");
            }

            // A result code other than OK or CANCELED passes both checks unlogged.
            if (resultCode == Activity.RESULT_CANCELED) {
                //User declined
                Log.d("Qt", "User declined to enable Bluetooth");
            }
        }
    } //end of onActivityResult.

    public void connectBluetooth() {
        Log.d("TS5", "connectBluetooth() entered");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // No prompt is shown when the adapter is already on, so no result arrives in that
            // case.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH_REQUEST);
        }
    }

    public static void test()
    {
        Log.d("TS5", "Static Test OK!");
    }

}
