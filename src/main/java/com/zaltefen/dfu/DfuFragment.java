/*
 * Starts a firmware update through DfuService for a given file path and Bluetooth device, and
 * relays the service's local progress and error broadcasts to a DFUManagerCallbacks listener.
 * onUploadClicked checks the file extension through updateFileInfo, which sets mStatusOk. It then
 * refuses if the service is already running, the file is invalid or no device is set, and
 * otherwise starts the service with the file and device as extras. mDfuUpdateReceiver is
 * registered between onResume and onPause, or through registerReceiver. It passes each broadcast
 * value to updateProgressBar, which turns it into a state change, a progress report or an error
 * report. Every report is dropped when no callbacks were set through setGattCallbacks.
 */
package com.zaltefen.dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import no.nordicsemi.android.error.GattError;

import java.io.File;

import org.qtproject.qt5.android.bindings.QtApplication;

public class DfuFragment extends Fragment {
    private static final String TAG = "DfuFragment";
    private final static String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrfbeacon.dfu.PREFS_DEVICE_NAME";
    private final static String PREFS_FILE_NAME = "no.nordicsemi.android.nrfbeacon.dfu.PREFS_FILE_NAME";
    private final static String PREFS_FILE_SIZE = "no.nordicsemi.android.nrfbeacon.dfu.PREFS_FILE_SIZE";
    private final static String PREFS_FILE_TYPE = "no.nordicsemi.android.nrfbeacon.dfu.PREFS_FILE_TYPE";
    private final static String PREFS_SAMPLES_VERSION = "no.nordicsemi.android.nrfbeacon.dfu.PREFS_SAMPLES_VERSION";

    private static final int CURRENT_SAMPLES_VERSION = 1;
    private static final String EXTRA_URI = "uri";
    /**
     * Keys under which onCreate reads fields back from the saved-instance Bundle.
     */
    private static final String DATA_FILE_TYPE = "file_type";
    private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
    private static final String DATA_FILE_PATH = "file_path";
    private static final String DATA_FILE_STREAM = "file_stream";
    private static final String DATA_INIT_FILE_PATH = "init_file_path";
    private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    private static final String DATA_DEVICE = "device";
    private static final String DATA_STATUS = "status";

    /**
     * Set by onUploadClicked; while null, the upload is refused with "No device selected".
     */
    private BluetoothDevice mSelectedDevice;
    private String mFilePath;
    private String mInitFilePath;
    private Uri mFileStreamUri;
    private Uri mInitFileStreamUri;
    private int mFileType;
    private int mFileTypeTmp; // Holds the type of the file that is being selected.

    private final static int SELECT_FILE_REQ = 0x01;
    private final static int SELECT_INIT_FILE_REQ = 0x02;

    /**
     * Result of the last extension check in updateFileInfo; onUploadClicked starts the service
     * only when it is true.
     */
    private boolean mStatusOk;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TS5", "@@@@@@@@@@@@@@@@@@@ Create @@@@@@@@@@@@@@@@@@");
        // Default used when there is no saved state; a Bundle without the key gives 0 through
        // getInt, not this default.
        mFileType = DfuService.TYPE_APPLICATION;
        if (savedInstanceState != null) {
            mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
            mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
            mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
            mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
            mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
            mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
            mSelectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
            mStatusOk = savedInstanceState.getBoolean(DATA_STATUS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TS5", "@@@@@@@@@@@@@@@@@@@ Resume @@@@@@@@@@@@@@@@@@");
        // Uses the Qt application context rather than the fragment's own, so registration and the
        // matching call in onPause must use the same LocalBroadcastManager instance, which they
        // do.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(QtApplication.getAppContext());
        manager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("TS5", "@@@@@@@@@@@@@@@@@@@ Pause @@@@@@@@@@@@@@@@@@");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(QtApplication.getAppContext());
        manager.unregisterReceiver(mDfuUpdateReceiver);
    }

    /**
     * Receives DFU state changes, transfer progress and errors.
     */
    private DFUManagerCallbacks mCallbacks = null;

    /**
     * Every report path checks mCallbacks for null, so events that arrive before this is called
     * are only logged.
     */
    public void setGattCallbacks(DFUManagerCallbacks callback)
    {
        mCallbacks = callback;
    }

    /**
     * State codes passed to onDfuStateChange; updateProgressBar sends FAIL, WAITING_FOR_DEVICE,
     * STARTING, SUCCESS and ERROR, while IDLE, CONNECTING and CONNECTED are not sent from this
     * class.
     */
    private final int DFU_STATE_FAIL = -1;
    private final int DFU_STATE_IDLE = 0;
    private final int DFU_STATE_CONNECTING = 1;
    private final int DFU_STATE_CONNECTED = 2;
    private final int DFU_STATE_WAITING_FOR_DEVICE = 4;
    private final int DFU_STATE_STARTING = 5;
    private final int DFU_STATE_SUCCESS = 6;
    private final int DFU_STATE_ERROR = 7;
    /**
     * Sets mStatusOk by matching the name's extension against a case-insensitive pattern chosen by
     * mFileType, not by the fileType argument; fileSize has no effect on the result. For example,
     * "fw.HEX" under TYPE_APPLICATION gives "HEX", which matches, while "fw.zip" does not.
     */
    private void updateFileInfo(final String fileName, final long fileSize, final int fileType) {
        switch (fileType){
            default: {
                final String extension;
                if (mFileType == DfuService.TYPE_AUTO)
                    extension = "(?i)ZIP"; // zip only
                else
                    extension = "(?i)HEX|BIN"; // hex or bin
                // String.matches needs the whole extension to match, so "HEXX" fails; a name with
                // no extension gives an empty string, which matches neither pattern.
                mStatusOk = MimeTypeMap.getFileExtensionFromUrl(fileName).matches(extension);
                // Only logs the outcome; onUploadClicked reads mStatusOk afterwards to decide.
                if (mSelectedDevice != null && mStatusOk) {
                    // Everything's fine
                    Log.d("TS5", "mUploadButton.setEnabled");
                } else {
                    Log.d("TS5","mUploadButton Invalid file");
                }
                return;
            }
        }
    }

    /**
     * Copies the current type into mFileTypeTmp, the field that onCreate restores from saved
     * state.
     */
    private void onSelectFileClicked() {

        mFileTypeTmp = mFileType;
        switch (mFileTypeTmp) {
            default:
                break;
        }

    }
    /**
     * Creates filter for the progress event
     *
     * @return the intent filter
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        // Only progress and error broadcasts are delivered; any other DfuService broadcast reaches
        // no receiver here.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( DfuService.BROADCAST_PROGRESS);
        intentFilter.addAction( DfuService.BROADCAST_ERROR);
        return intentFilter;
    }
    /**
     * Broadcast receiver for the DFU progress and error broadcasts.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (DfuService.BROADCAST_PROGRESS.equals(action)) {
                // Progress value or one of the PROGRESS_* states
                final int progress = intent.getIntExtra(DfuService.EXTRA_DATA, 0);
                updateProgressBar(progress, false);
            } else if (DfuService.BROADCAST_ERROR.equals(action)) {
                // Used for error indicator
                final int error = intent.getIntExtra(DfuService.EXTRA_DATA, 0);
                // Error codes pass through the same switch with error set, so they reach the error
                // branch unless they equal a listed PROGRESS_* constant.
                updateProgressBar(error, true);
                // Removes the DFU notification 200 ms after the error arrives.
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        NotificationManager nmgr = (NotificationManager)QtApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        nmgr.cancel(DfuService.NOTIFICATION_ID);
                    }
                };
                handler.postDelayed(r, 200);
            }
        }
    };
    /**
     * Same registration as onResume, for callers that manage the receiver outside the fragment
     * lifecycle.
     */
    public void registerReceiver(){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(QtApplication.getAppContext());
        manager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }

    public void unregisterReceiver(){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(QtApplication.getAppContext());
        manager.unregisterReceiver(mDfuUpdateReceiver);
    }

    /**
     * Resets the selection to a single application file with no init file, so only .hex or .bin
     * names pass the check that follows.
     */
    public void onUploadClicked(String path, BluetoothDevice device){
        mFilePath = path;
        mSelectedDevice = device;
        mFileType = DfuService.TYPE_APPLICATION;
        mInitFilePath = null;
        mInitFileStreamUri = null;
        // The path and a file URI for the same file are both sent to the service.
        mFileStreamUri = Uri.fromFile(new File(path));
        File fileIn = new File(path);
        updateFileInfo(fileIn.getName(), fileIn.length(), mFileType);
        // Checks run in a fixed order: service already running, then file validity, then device.
        // Only the first failing check is reported, each with code 101.
        if (isDfuServiceRunning()) {
            Log.d("TS5", "showUploadCancelDialog");
            if (mCallbacks != null){
                mCallbacks.onError("DFU already running",101);


            }
        } else {
            Log.d("TS5", "isDfuService not Running");
            if (!mStatusOk) {
                Log.d("TS5", "dfu_file_status_invalid_message");
                if (mCallbacks != null){
                    mCallbacks.onError("Invalid File",101);
                }
            } else if (mSelectedDevice == null) {
                if (mCallbacks != null){
                    mCallbacks.onError("No device selected",101);
                }
            } else {
                Log.d("TS5", "dfu_file_status_valid file");
                final Intent service = new Intent(QtApplication.getAppContext(), DfuService.class);
                service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getAddress());
                service.putExtra(DfuService.EXTRA_DEVICE_NAME, mSelectedDevice.getName());
                // Since mFileType was set to TYPE_APPLICATION above, this always sends the
                // octet-stream type from this method.
                service.putExtra(DfuService.EXTRA_FILE_MIME_TYPE, mFileType == DfuService.TYPE_AUTO ? DfuService.MIME_TYPE_ZIP : DfuService.MIME_TYPE_OCTET_STREAM);
                service.putExtra(DfuService.EXTRA_FILE_TYPE, mFileType);
                service.putExtra(DfuService.EXTRA_FILE_PATH, mFilePath);
                service.putExtra(DfuService.EXTRA_FILE_URI, mFileStreamUri);
                service.putExtra(DfuService.EXTRA_INIT_FILE_PATH, mInitFilePath);
                service.putExtra(DfuService.EXTRA_INIT_FILE_URI, mInitFileStreamUri);
                // Started with the application context; its progress comes back only through
                // mDfuUpdateReceiver while that is registered.
                QtApplication.getAppContext().startService(service);
                Log.d("TS5","000000000000000000000 add : " + mSelectedDevice.getAddress() + "  name : " + mSelectedDevice.getName()+
                " type : " + mFileType + " path :  " + mFilePath +" stream uri  " + mFileStreamUri + "   " );
            }
        }
    }
    /**
     * Reports the error message related to given error code to the callbacks.
     *
     * @param error the error code to show
     */
    private void showErrorMessage(final int error) {
        // GattError.parse gets the full code, while the number in brackets has bits 0x3000
        // cleared; for 0x2005 the bracket shows 5.
        final String errorLabel = "Upload failed: " + GattError.parse(error) + " (" + (error & ~0x3000) + ")";
        Log.d("TS5","Dfu upload failed " + errorLabel);
        if (mCallbacks != null){
            // Reported with code 1, unlike the code 101 used for the checks in onUploadClicked.
            mCallbacks.onError(errorLabel,1);
        }
    }
    /**
     * Reports progress and DFU state changes to the callbacks.
     */
    private void updateProgressBar(final int progress, final boolean error) {
        // The switch is on the value alone, so the error flag matters only for values outside the
        // listed PROGRESS_* constants.
        switch (progress) {
            case DfuService.PROGRESS_ABORTED:

                Log.d("TS5","PROGRESS_ABORTED  :  " + progress);

                if (mCallbacks != null){
                    mCallbacks.onDfuStateChange(DFU_STATE_FAIL);
                }


                // Same delayed cancel of the DFU notification as on error and completion.
                final Handler handler1 = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        NotificationManager nmgr = (NotificationManager)QtApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        nmgr.cancel(DfuService.NOTIFICATION_ID);
                    }
                };
                handler1.postDelayed(r, 200);
                break;
            // Reports SUCCESS, then removes the notification after the same 200 ms delay as on
            // abort.
            case DfuService.PROGRESS_COMPLETED:
                Log.d("TS5","PROGRESS_COMPLETED :  " + progress);

                if (mCallbacks != null){
                    mCallbacks.onDfuStateChange(DFU_STATE_SUCCESS);
                }

                // Cancel the DFU notification after a short delay.
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    public void run() {
                        NotificationManager nmgr = (NotificationManager)QtApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        nmgr.cancel(DfuService.NOTIFICATION_ID);
                    }
                };
                handler.postDelayed(runnable, 200);
                break;
            // Disconnecting, validating and enabling DFU mode are only logged and reach no
            // callback.
            case DfuService.PROGRESS_DISCONNECTING:
                Log.d("TS5","PROGRESS_DISCONNECTING :  " + progress);

                break;
            case DfuService.PROGRESS_VALIDATING:
                Log.d("TS5","PROGRESS_VALIDATING :  " + progress);
                break;
            case DfuService.PROGRESS_ENABLING_DFU_MODE:
                Log.d("TS5","PROGRESS_ENABLING_DFU_MODE :  " + progress);
                break;
            case DfuService.PROGRESS_STARTING:
                Log.d("TS5","PROGRESS_STARTING :  " + progress);
                if (mCallbacks != null){
                    mCallbacks.onDfuStateChange(DFU_STATE_STARTING);
                }
                break;
            // Connecting is reported as WAITING_FOR_DEVICE, not as DFU_STATE_CONNECTING.
            case DfuService.PROGRESS_CONNECTING:
                Log.d("TS5","PROGRESS_CONNECTING :  " + progress);
                if (mCallbacks != null){
                    mCallbacks.onDfuStateChange(DFU_STATE_WAITING_FOR_DEVICE);
                }
                break;
            // With error set, the value goes to showErrorMessage and is followed by the ERROR
            // state. Otherwise it is passed unchanged to onFileTranfering as transfer progress.
            default:
                if (error) {
                    showErrorMessage(progress);
                    if (mCallbacks != null){
                        mCallbacks.onDfuStateChange(DFU_STATE_ERROR);
                    }
                } else {
                    Log.d("TS5","*****Progress ********** " +progress);
                    if (mCallbacks != null){
                        mCallbacks.onFileTranfering(progress);
                    }
                }
                break;
        }
    }
    /**
     * Returns <code>true</code> if the DFU service is running.
     *
     * @return true if the service is running, false otherwise
     */
    private boolean isDfuServiceRunning() {
        // Matches running services by DfuService's class name; Integer.MAX_VALUE places no limit
        // on how many entries are checked.
        final ActivityManager manager = (ActivityManager) QtApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

}
