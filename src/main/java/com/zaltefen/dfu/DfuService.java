package com.zaltefen.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Supplies the activity opened when the DFU notification is tapped.
 */
public class DfuService extends DfuBaseService {
    /**
     * The returned {@link Activity} will be opened when the user clicks on the notification about the DFU process.
     *
     * @return the target Activity
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
