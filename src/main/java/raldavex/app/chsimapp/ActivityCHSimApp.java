/*
 * The app's main screen: it binds to a Bluetooth service, reacts to local broadcasts about
 * connection changes, device status and available firmware, and shows the result as a status LED
 * in the action bar, a connection icon in the menu and a measurement fragment. Preference values
 * are read in onCreate and re-read on each change; they feed the fragment arguments and the
 * firmware update gate. A firmware download service runs from onStart to onStop. Its broadcast
 * stores file info, and checkFWUpdate shows an info dialog until it is acknowledged, then an
 * update dialog for a connected device with older software of the same device class.
 */
package raldavex.app.chsimapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.device.CHSIM.BluetoothStationDeviceStatus_CHSIM;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.device.FragmentFirmwareUpdateRunning;
import raldavex.utils.RaldavexProgressDialog;
import raldavex.utils.OneShotClickListener;
import raldavex.utils.SyncToast;
import raldavex.utils.fwupdate.FirmwareFileInformation;
import raldavex.utils.fwupdate.FragmentFirmwareUpdateAvailable;
import raldavex.utils.fwupdate.ServiceFirmwareDownload;

/**
 * Registered as a preference listener in onCreate and unregistered in onDestroy, so the cached
 * preference fields below stay current while the activity exists.
 */
public class ActivityCHSimApp extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Toast mExitToast;
    private static final long EXIT_TOAST_SHORT_MS = 2000; // how long a LENGTH_SHORT toast is up
    /**
     * Starting at minus the toast time makes the first back press always count as a first press:
     * at elapsedRealtime 500 the difference is 500 - (-2000) = 2500, which is not below 2000.
     */
    private long mExitToastShownAt = -EXIT_TOAST_SHORT_MS;
    private ImageView mAppStatusLED;

    private LocalBroadcastManager mBroadcastManager = null;
    /**
     * Both helpers are built at field initialisation, so they exist before onCreate uses them for
     * binding and registration. Each holds the activity only weakly.
     */
    private MyBluetoothServiceConnection mBTServiceConnection = new MyBluetoothServiceConnection(this);
    private MyBroadcastReceiver mMyBroadcastReceiver = new MyBroadcastReceiver(this);
    /**
     * Set in populateGUI before the service is bound or the receiver is registered, so
     * internalUpdateAppStatus can call Blank on it without a null check.
     */
    private FragmentMeasureData mFragmentMeasData = null;

    /**
     * Created when a connection broadcast reports state 2 and dismissed and cleared when any later
     * connection broadcast sets the disconnect flag.
     */
    private RaldavexProgressDialog mDevInitProgressDialog = null;
    /**
     * Counts failed initialisations in a row. The not-ready toast appears from the second failure
     * on, and a successful connect resets the count to 0.
     */
    private int mDevInitFailedCount = 0;
    /**
     * True only between onResume and onPause. checkFWUpdate does nothing outside that window, so
     * firmware info that arrives while paused is stored but shown only on a later connect or
     * firmware broadcast.
     */
    private boolean mActivityStarted = false;

    /**
     * Stays null until a firmware-available broadcast delivers file info. It is replaced by each
     * later broadcast.
     */
    private FirmwareFileInformation mFirmwareInfo;


    /**
     * Default shared preferences. showFWInfoDialog uses the same store to read and write the
     * firmware acknowledgement.
     */
    SharedPreferences mSharedPref;

    // Preference values
    private int mStationID;
    /**
     * Parsed with Integer.parseInt from a string preference, so a non-numeric stored value throws
     * when preferences are loaded.
     */
    private int mDeviceID;
    private boolean mUseImperialUnits;
    private boolean mFWUpdateEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load shared preferences, install default values on first run
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With readAgain set to false, the XML defaults are written only if they were never
        // applied, so values the user has changed are kept. The getters below also pass their own
        // defaults.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_app, false);
        LoadCurrentPreferenceValues();

        // install shared preference listener
        mSharedPref.registerOnSharedPreferenceChangeListener(this);

        // populate user interface
        populateGUI();
        // Binding is asynchronous. getService stays null until onServiceConnected runs, which is
        // why every caller of getService or getCurConnStation checks for null.
        bindService(new Intent(this, BluetoothService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);

        // register broadcast receiver for Bluetooth broadcasts
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Broadcasts come through LocalBroadcastManager, so only senders in this process reach the
        // receiver. onReceive has branches for connection, device-status and firmware-available
        // actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("raldavex.device.intent.action.BT_DEVICELIST_CHANGED");
        intentFilter.addAction("raldavex.device.intent.action.BT_CONNECTION_CHANGED");
        intentFilter.addAction("raldavex.device.CHSIM.intent.action.BT_DEVICESTATUS_UPDATED");
        intentFilter.addAction("raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE");
        mBroadcastManager.registerReceiver(mMyBroadcastReceiver, intentFilter);
    }

    private void populateGUI() {
        setContentView(R.layout.activity_chsimapp);

        //  dynamically load the measure data fragment - on initial run create new instance, when recreate, show the existing one
        mFragmentMeasData = (FragmentMeasureData) getSupportFragmentManager().findFragmentById(R.id.fragment_measure_data);


        if (mFragmentMeasData == null) {
            // create a new fragment instance
            mFragmentMeasData = new FragmentMeasureData();
            // The arguments capture the station ID, device ID and unit preference at creation
            // time. Later preference changes update only this activity's fields, not these
            // arguments.
            mFragmentMeasData.setArguments(FragmentMeasureData.prepareArgs(mStationID, mDeviceID, mUseImperialUnits));
            // Keeps the same fragment instance across configuration changes, so the lookup above
            // returns it instead of a new copy.
            mFragmentMeasData.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_measure_data, mFragmentMeasData).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(mFragmentMeasData).commit();
        }

        // create status display
        mAppStatusLED = new ImageView(getApplicationContext());
        // The ImageView is placed in the action bar as a custom view, and a tap on it shows the
        // device-status toast.
        mAppStatusLED.setClickable(true);
        mAppStatusLED.setOnClickListener(new OneShotClickListener(5000) { //    avoid starting multiple instances of the same popup window
            @Override
            public void onClicked(View v) {
                ToastDeviceStatus();
            }
        });

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        // With no action bar the LED is never displayed, but internalUpdateAppStatus still sets
        // its image.
        if (actionBar != null) {
            actionBar.setCustomView(mAppStatusLED);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // initialize toast for back key press
        mExitToast = Toast.makeText(getApplicationContext(), R.string.msg_press_back_again_to_exit, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("DUMMY", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call, so a broadcast handled from here on no longer opens
        // firmware dialogs.
        mActivityStarted = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityStarted = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // start firmware checking service
        Intent downloadServiceIntent = new Intent(this, ServiceFirmwareDownload.class);
        // The extras give the service its default URL, taken from the preference default string,
        // and the base name of the firmware file list.
        downloadServiceIntent.putExtra("raldavex.utils.fwupdate.intent.extra.FW_DEFAULT_URL", getString(R.string.pref_fwupdate_url_default));
        downloadServiceIntent.putExtra("raldavex.utils.fwupdate.intent.extra.FW_BASE_LIST_NAME", "FirmwareFileList");
        startService(downloadServiceIntent);
    }

    @Override
    protected void onStop() {
        // Pairs with startService in onStart, so firmware checking runs only while the activity is
        // visible.
        stopService(new Intent(this, ServiceFirmwareDownload.class));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the three registrations made in onCreate: the preference listener, the broadcast
        // receiver and the service binding.
        mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
        mBroadcastManager.unregisterReceiver(mMyBroadcastReceiver);
        unbindService(mBTServiceConnection);
        super.onDestroy();
    }

    public void LoadCurrentPreferenceValues() {
        // Each key is the resource entry name of the string resource, not its text. For example,
        // R.string.pref_devcon_station_id gives the key "pref_devcon_station_id". Each default
        // comes from the matching "_default" string and is parsed.
        mStationID = Integer.parseInt(mSharedPref.getString(getResources().getResourceEntryName(R.string.pref_devcon_station_id), getString(R.string.pref_devcon_station_id_default)));
        mDeviceID = Integer.parseInt(mSharedPref.getString(getResources().getResourceEntryName(R.string.pref_devcon_address), getString(R.string.pref_devcon_address_default)));
        mUseImperialUnits = mSharedPref.getBoolean(getResources().getResourceEntryName(R.string.pref_use_imperial_units), Boolean.parseBoolean(getString(R.string.pref_use_imperial_units_default)));
        mFWUpdateEnabled = mSharedPref.getBoolean(getResources().getResourceEntryName(R.string.pref_fwupdate_enabled), Boolean.parseBoolean(getString(R.string.pref_fwupdate_enabled_default)));
    }

    /**
     * Every change, whatever the key, reloads all four values. This affects later firmware checks
     * but not the fragment already created.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences aPreferences, String aKey) {
        //-- called when new app settings are available
        LoadCurrentPreferenceValues();
    }

    //------------------------------------------------------ SETTINGS / ACTBAR ITEMS --------------------------------------------------------------------------

    private void ToastDeviceStatus() {
        // Used when no station is connected or the station has no CHSIM device. Otherwise it is
        // replaced by HTML lines with the status texts in italics.
        String toastMsg = "No sensor connected";
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        if ((station != null)) {
            BluetoothStationDevice_CHSIM device = station.findDevice(BluetoothStationDevice_CHSIM.class);
            if (device != null) {
                toastMsg = "Device status: <i>" + device.getDeviceStatus().getDeviceStatus(getApplicationContext()) + "</i><br/>";
                toastMsg += "Measure status: " + "<i>" + device.getDeviceStatus().getMeasureStatus(getApplicationContext()) + "</i><br/>";
            }
        }
        // The message is HTML, so it is converted with legacy mode before display. That is where
        // the <i> and <br/> tags take effect.
        SyncToast.showToast(getApplicationContext(), HtmlCompat.fromHtml(toastMsg, HtmlCompat.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        // Rebuilt each time invalidateOptionsMenu is called from internalUpdateAppStatus, so the
        // settings icon follows the station's connected state. It shows disconnected while the
        // service is not yet bound.
        super.onCreateOptionsMenu(aMenu);
        getMenuInflater().inflate(R.menu.main_actionbar, aMenu);
        MenuItem settingsItem = aMenu.findItem(R.id.action_device_settings);
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        boolean validdev = (station != null) ? station.isConnected() : false;
        if (validdev) {
            settingsItem.setIcon(R.drawable.ic_sensor_connected);
        } else {
            settingsItem.setIcon(R.drawable.ic_sensor_disconnected);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Two back presses are needed to exit. The second must come while the first press's toast
        // is still up (its LENGTH_SHORT time), and it then disconnects the device before closing the task.
        if (SystemClock.elapsedRealtime() - mExitToastShownAt < EXIT_TOAST_SHORT_MS) {
            // Second press within the window: hide the toast and, if the service is bound,
            // disconnect the device before the task is finished.
            mExitToast.cancel();
            if (mBTServiceConnection.getService() != null) {
                mBTServiceConnection.getService().disconnectBTDevice();
            }
            // force our task to be removed from the recent tasks list and close the task completely...
            finishAndRemoveTask();
        } else {
            mExitToast.show();
            mExitToastShownAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns true when there is nothing to show (no info, or already acknowledged), so the caller
     * may go on to the update dialog. Returns false when the info dialog is shown or already up;
     * in that case the update dialog is started later from the dismiss listener.
     */
    private boolean showFWInfoDialog() {
        // nothing to show if no firmware info is available or it was already acknowledged
        if ((mFirmwareInfo == null) || mFirmwareInfo.isAcknowledged(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))) {
            return true;
        }

        // otherwise check if there is a dialog being shown
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The lookup by tag keeps repeated calls, for example from several broadcasts, from
        // stacking a second info dialog.
        FragmentFirmwareUpdateAvailable dlg = (FragmentFirmwareUpdateAvailable) getSupportFragmentManager().findFragmentByTag("dialog_fw_available");
        if (dlg == null) {
            dlg = FragmentFirmwareUpdateAvailable.newInstance(mFirmwareInfo);
            if (dlg != null) {
                dlg.setShowsDialog(true);
                ft.addToBackStack(null);
                dlg.setDismissListener(dialog -> {
                    // Saving the acknowledgement makes later calls return true at the first check,
                    // so the info dialog is shown once for this firmware info.
                    mFirmwareInfo.setAcknowledge(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
                    showFWUpdateDialog();
                });
                dlg.show(getSupportFragmentManager(), "dialog_fw_available");
            }
        }
        ft.commit();
        return false;
    }

    /**
     * Opens the update dialog only if all of these hold: firmware info is present, updates are
     * enabled in preferences, a station exists and is connected, it has a CHSIM device, the
     * device's software version is lower, and the device class matches.
     */
    private void showFWUpdateDialog() {
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        if ((mFirmwareInfo != null) && mFWUpdateEnabled && (station != null)) {
            BluetoothStationDevice deviceNow = station.findDevice(BluetoothStationDevice_CHSIM.class);
            // Example: a device at SWVersion 12 with a file at 13 of the same UMBDeviceClass opens
            // the dialog. At 13 against 13, or with a different class, nothing happens.
            if (station.isConnected() && (deviceNow != null) && (deviceNow.getDeviceConfig().SWVersion < mFirmwareInfo.SWVersion) && (deviceNow.UMBDeviceClass == mFirmwareInfo.UMBDeviceClass)) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The lookup by tag prevents a second running-update dialog while one is already
                // shown.
                FragmentFirmwareUpdateRunning dlg = (FragmentFirmwareUpdateRunning) getSupportFragmentManager().findFragmentByTag("dialog_fw_update");
                if (dlg == null) {
                    dlg = FragmentFirmwareUpdateRunning.newInstance(mFirmwareInfo, deviceNow.getClass());
                    dlg.setShowsDialog(true);
                    ft.addToBackStack(null);
                    dlg.show(getSupportFragmentManager(), "dialog_fw_update");
                }
                ft.commit();
            }
        }
    }

    private void checkFWUpdate() {
        // Short-circuit order matters: showFWInfoDialog is called only while the activity is
        // resumed, and the update dialog follows directly only when no info dialog is pending.
        if (mActivityStarted && showFWInfoDialog()) {
            showFWUpdateDialog();
        }
    }


    //------------------------------------------------------ MAIN IMPLEMENTATION ---------------------------------------------------------------


    private void updateAppStatus() {
        //-- update the device status indicator on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::internalUpdateAppStatus);
        } else {
            internalUpdateAppStatus();
        }
    }

    private void internalUpdateAppStatus() {
        // check device state
        boolean isDisconnected = true;
        BluetoothStation station = mBTServiceConnection.getCurConnStation();
        if (station != null) {
            // A missing station counts as disconnected. An existing one counts as disconnected
            // only if it reports not connected.
            isDisconnected = !station.isConnected();
            BluetoothStationDevice_CHSIM deviceNow = station.findDevice(BluetoothStationDevice_CHSIM.class);
            if (deviceNow != null) {
                // toggle status color of the LED indicator: green when device and measurement are fine, yellow for device status 8
                BluetoothStationDeviceStatus_CHSIM deviceStatus = deviceNow.getDeviceStatus();
                if (deviceStatus != null) {
                    // Example: device 0 with measure 0 gives green; device 8 gives yellow whatever
                    // the measure status; device 0 with measure 3, or device 5, gives red.
                    if ((deviceStatus.getDeviceStatus() == 0) && (deviceStatus.getMeasureStatus() == 0)) {
                        mAppStatusLED.setImageResource(R.drawable.jog_tab_target_green);
                    } else if (deviceStatus.getDeviceStatus() == 8) {
                        mAppStatusLED.setImageResource(R.drawable.jog_tab_target_yellow);
                    } else {
                        mAppStatusLED.setImageResource(R.drawable.jog_tab_target_red);
                    }
                } else {
                    mAppStatusLED.setImageResource(R.drawable.jog_tab_target_red);
                }
            }
        }
        // Disconnection overrides any colour chosen above. A connected station without a CHSIM
        // device leaves the LED image as it was.
        if (isDisconnected) {
            // no device connected - show a blank screen and gray color of the LED indicator
            mAppStatusLED.setImageResource(R.drawable.jog_tab_target_gray);
            mFragmentMeasData.Blank();
        }
        // Rebuilds the options menu so onCreateOptionsMenu refreshes the connected or disconnected
        // sensor icon.
        invalidateOptionsMenu(); //update device state color in action bar
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // Handle item selection
        int id = aItem.getItemId();
        switch (id) {
            case R.id.action_settings:
                openSettingsView();
                return true;
            case R.id.action_device_settings:
                openDeviceSettingsView();
                return true;
            // The home button also shows the device-status toast, the same as tapping the status
            // LED.
            case android.R.id.home:
                ToastDeviceStatus();
                return true;
            default:
                return super.onOptionsItemSelected(aItem);
        }
    }

    public void openDeviceSettingsView() {
        Intent settingsActivity = new Intent(this, ActivityDevice.class);
        startActivity(settingsActivity);
    }

    public void openSettingsView() {
        Intent settingsActivity = new Intent(this, ActivityPreferences.class);
        startActivity(settingsActivity);
    }

    //------------------------------------------------------- INNER CLASSES ----------------------------------------------------------------------------

    // handle bluetooth broadcasts

    private static final class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * A weak reference, so a registered receiver does not keep a destroyed activity alive.
         * onReceive returns early once the activity has been collected.
         */
        private WeakReference<ActivityCHSimApp> mActivity;

        public MyBroadcastReceiver(ActivityCHSimApp aActivity) {
            mActivity = new WeakReference<>(aActivity);
        }

        @Override
        public void onReceive(Context aContext, Intent aData) {
            ActivityCHSimApp thisActivity = mActivity.get();
            if (thisActivity == null) return;

            final String action = aData.getAction();
            if (action == null) return;

            // handle BT_CONNECTION_CHANGED
            if (action.equals("raldavex.device.intent.action.BT_CONNECTION_CHANGED")) {
                //-- toggle connect/disconnect in action bar
                BluetoothStation station = null;
                boolean disconnect = false;
                BluetoothService service = thisActivity.mBTServiceConnection.getService();
                if ((service != null)) {
                    Bundle curData = aData.getExtras();
                    if (curData != null) {
                        // getInt returns 0 when the extra is missing, and 0 falls into the default
                        // branch, which sets the disconnect flag.
                        final int deviceState = curData.getInt("BT_DEVICE_STATE");
                        switch (deviceState) {
                            case -1:
                                // device initialization failed
                                thisActivity.mDevInitFailedCount++;
                                // Failure count 1 shows no toast; counts 2, 3 and so on each show
                                // the not-ready toast.
                                if (thisActivity.mDevInitFailedCount >= 2) {
                                    SyncToast.showToast(thisActivity, thisActivity.getResources().getString(R.string.msg_device_not_ready), Toast.LENGTH_LONG);
                                }
                                disconnect = true;
                                break;
                            case 3:
                                // device connected
                                station = thisActivity.mBTServiceConnection.getCurConnStation();
                                thisActivity.mDevInitFailedCount = 0;
                                // Here the flag only means "close the progress dialog". It is not
                                // a device disconnect, which this method never performs.
                                disconnect = true;
                                break;
                            case 2:
                                // device initialization running
                                String devName = aData.getStringExtra("BT_DEVICE_NAME");
                                thisActivity.mDevInitProgressDialog = new RaldavexProgressDialog();
                                thisActivity.mDevInitProgressDialog.setCancelable(false);
                                thisActivity.mDevInitProgressDialog.setMessage(thisActivity.getResources().getString(R.string.msg_device_initializing) + "...\n(" + devName + ")");
                                thisActivity.mDevInitProgressDialog.setIndeterminate(true);
                                thisActivity.mDevInitProgressDialog.show(thisActivity.getSupportFragmentManager());
                                break;
                            default:
                                disconnect = true;
                                break;
                        }
                    }
                }
                // force close of the progress dialog, in case we do not receive the connected broadcast from device service

                if (disconnect && (thisActivity.mDevInitProgressDialog != null)) {
                    thisActivity.mDevInitProgressDialog.dismissAllowingStateLoss();
                    thisActivity.mDevInitProgressDialog = null;
                }
                // station is set only in the connected case, so the firmware check runs only
                // after a successful connect.
                if (station != null) { // status changed to something valid
                    thisActivity.checkFWUpdate();
                }
                // Runs for every connection broadcast, including ones that arrive before the
                // service is bound, so the LED and menu always get refreshed.
                thisActivity.updateAppStatus();
            }

            // handle DEVICESTATUS_UPDATED
            if (action.equals("raldavex.device.CHSIM.intent.action.BT_DEVICESTATUS_UPDATED")) {
                // Status updates are ignored until the service is bound, since there is no station
                // to read from before that.
                if (thisActivity.mBTServiceConnection.getService() != null) {
                    //-- if service connected then update device grid
                    thisActivity.updateAppStatus();
                }
            }

            // handle INTENT_FW_AVAILABLE
            if (action.equals("raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE")) {
                Bundle extras = aData.getExtras();
                if (extras != null) {
                    // Stores the info even while paused, so a later connect broadcast can still
                    // run checkFWUpdate against it.
                    thisActivity.mFirmwareInfo = (FirmwareFileInformation) extras.get("raldavex.utils.fwupdate.intent.extra.FW_FILEINFO");
                    if (thisActivity.mFirmwareInfo != null) {
                        thisActivity.checkFWUpdate();
                    }
                }
            }
        }
    }

    //----------------------------------------------------BLUETOOTH SERVICE -----------------------------------

    // we handle device service connection and sync with GUI here
    private static final class MyBluetoothServiceConnection implements ServiceConnection {

        /**
         * Assigned in onServiceConnected and read through getService and getCurConnStation. It
         * stays null until the binding completes.
         */
        BluetoothService mService = null;
        private WeakReference<ActivityCHSimApp> mActivity;

        MyBluetoothServiceConnection(ActivityCHSimApp aActivity) {
            super();
            mActivity = new WeakReference<>(aActivity);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when a connection to the service has been established, with the IBinder of the communication channel to the service, to interact with it
            ActivityCHSimApp thisActivity = mActivity.get();
            if (thisActivity == null) return;

            // The cast assumes the service returns its own local binder type, which gives direct
            // access to the service object in this process.
            BluetoothService.BTConnServiceBinder binder = (BluetoothService.BTConnServiceBinder) service;
            mService = binder.getService();
            // Sets the first LED and menu state as soon as the service is available, without
            // waiting for a broadcast.
            thisActivity.updateAppStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // called when a connection to the service has been lost, this is only called when the service's process has crashed, or it has been killed to reclaim resources
        }

        BluetoothService getService() {
            return mService;
        }

        BluetoothStation getCurConnStation() {
            // Returns null while unbound, so callers need only a single null check whether the
            // service or the station is missing.
            return (mService != null) ? mService.getCurConnStation() : null;
        }
    }

}
