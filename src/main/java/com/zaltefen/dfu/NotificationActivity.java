/*
 * Opened from the DFU notification; it logs a message and finishes in onCreate, so no screen
 * remains open.
 */
package com.zaltefen.dfu;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationActivity  extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTaskRoot();
        Log.d("TS5", "*********** FINISHED *********");
        finish();
    }
}
