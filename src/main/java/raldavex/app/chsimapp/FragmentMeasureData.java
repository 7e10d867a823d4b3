/*
 * Shows and edits the cloud settings of a CHSIM device reached through BluetoothService: cloud
 * height (z1) and thickness (z2) in metres, three backlight LEDs, test and free-run modes, and a
 * live readout of laser density, pulse frequency and temperature. The fragment binds the service
 * in onCreate and then waits for a connection broadcast. Only then does MyBroadcastReceiver build
 * the multi-channel read request, load the preset list, read back the current values and start the
 * one-second polling thread. User edits go through setCloudHeightValue or setCloudThicknessValue,
 * which snap the value to the device step size, clamp it against the other dimension, refresh both
 * seekbar limits and can hand a write request to writeCHSIMValue_AsyncTask. That task disables the
 * controls while it sends, then re-reads the device so the screen shows what the sensor accepted;
 * heights are kept in metres and converted to feet only for display and typed input.
 */
package raldavex.app.chsimapp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import raldavex.app.chsimapp.util.CloudPreset;
import raldavex.app.chsimapp.util.CloudPresetSpinnerAdapter;
import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.measure.MeasChannelID;
import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.protocol.umb.chsim.UMB_Request_CHSIM;
import raldavex.utils.InputFilterMinMax;
import raldavex.utils.SyncToast;

/**
 * Lifecycle order: onAttach sets mActivity, onCreate binds the service and registers the receiver,
 * onCreateView builds and wires the controls, and onDestroy undoes the binding and the
 * registration. Device work starts only when a connection broadcast reaches mBroadcastReceiver.
 */
public class FragmentMeasureData extends Fragment
{
    private static final String LOG_TAG = "FragmentMeasureData";

    /**
     * Bundle keys written by prepareArgs and read back in onCreate; both places must use the same
     * keys.
     */
    private static final String ARG_STATION_ID = "StationID";
    private static final String ARG_DEVICE_ID  = "DeviceID";
    private static final String ARG_UNITS_ID  = "UnitsID";

    // Maximum height of a cloud is 15.000 m
    private static final int CLOUD_CEILING_MAX     = 15000;
    /**
     * 15000 × 3.2808 is about 49212, so this is the metric ceiling expressed in feet and rounded
     * down to a multiple of 100 ft.
     */
    private static final int CLOUD_CEILING_MAX_FT  = 49200;
    private static final int CLOUD_CEILING_MIN     = 300;   // Minimum sum of cloud height and cloud thickness
    private static final int CLOUD_CEILING_STEP_LOW    = 25;  // Cloud height is only changed in steps of 25m
    private static final int CLOUD_CEILING_STEP_HIGH   = 100; // Above cloud-ceiling/height sum 6k cloud height is only changed in steps of 100m
    /**
     * Sum of z1 and z2 at which the step size switches from 25 to 100. The increment methods test
     * the sum with >=, while the decrement methods and the setters' rounding test with >, so at a
     * sum of exactly 6000 a value steps up by 100 but down by 25.
     */
    private static final int CLOUD_CEILING_STEP_THRESHOLD = 6000;

    /**
     * Read from the arguments in onCreate; when true, typed values are taken as feet and every
     * displayed height is converted from metres.
     */
    private boolean mUseImperialUnits;
    /**
     * Polling thread started on connection and interrupted on disconnect; null while none has been
     * started or after stopMeasTask.
     */
    private Thread mMeasTask;
    private ViewGroup mViewGroup;
    /**
     * Built by the receiver once a CHSIM device is connected; readCurMeasurementValue returns at
     * once while it is still null.
     */
    private UMB_Request mMeasDataRequest = null;

    // GUI Elements
    private View   mViewMsgNoDevice;
    private View   mScrollView;
    /**
     * Progress indicator that is visible and enabled only while a writeCHSIMValue_AsyncTask is
     * running.
     */
    private View   mUpdateProgress = null;
    /**
     * Focusable placeholder that takes focus after a typed value is confirmed, so the edit field
     * loses focus; it is shown and hidden together with the scroll view.
     */
    private View   mDummyView = null;

    private boolean mExpModeEnabled;          // Is expert-mode active?

    /**
     * Shows the height in the display unit; typed input is bounded by InputFilterMinMax from 0 to
     * the unit maximum chosen in onCreateView.
     */
    private EditText mCloudHeightValue;       // z1
    /**
     * Shows the upper bound of the height range as computed by updateSeekbarBorders, converted to
     * feet in imperial mode.
     */
    private TextView mCloudHeightMax;
    private Button   mCloudHeightInc;
    private Button   mCloudHeightDec;
    /**
     * Progress is in metres in both unit modes; its maximum is replaced by updateSeekbarBorders
     * each time a height or thickness is set.
     */
    private SeekBar  mCloudHeightSeekbar;

    private EditText mCloudThicknessValue;    // z2
    private TextView mCloudThicknessMax;
    private Button   mCloudThicknessInc;
    private Button   mCloudThicknessDec;
    private SeekBar  mCloudThicknessSeekbar;

    private TextView mLaserDensityValue;
    private TextView mPulseFrequencyValue;    // Repetition rate of the laser in kHz
    private TextView mTemperatureValue;

    private Spinner  mCloudPresetsSpinner;    // Selectable presets with values for z1,z2 and backlight
    private Button   mSaveSensor;

    private CheckBox mFreerun;
    private CheckBox mTestmode;

    /**
     * Held in metres whatever mUseImperialUnits says; it is assigned only in setCloudHeightValue,
     * and likewise the thickness only in setCloudThicknessValue.
     */
    private int mCloudHeightCurValue = 0;    // current cloud height in m
    private int mCloudThicknessCurValue = 0; // current cloud thickness in m

    /**
     * Index 0 to 2 corresponds to LED number 1 to 3 in Gen_SetCloudBacklight and to the entry at
     * the same index in mCloudBacklightLEDChannelIDs.
     */
    private CheckBox mCloudBacklightLEDs[] = new CheckBox[3];    // cloud backlight LEDs
	/**
	 * Null until the first connection broadcast fills it from the unit- and device-specific
	 * defaults; after that it is kept for the life of the fragment.
	 */
	private ArrayList<CloudPreset> mCloudPresets;

    /**
     * Only the Channel part of each ID is used, both to build read requests and to match channel
     * numbers in responses.
     */
    private MeasChannelID mCloudHeightChannelID;    // MeasurementValueID for cloud height
    private MeasChannelID mCloudThicknessChannelID; // MeasurementValueID for cloud thickness
    private MeasChannelID mCloudBacklightLEDChannelIDs[] = new MeasChannelID[3]; // MeasurementValueID of cloud LEDs
    private MeasChannelID mLaserDensityChannelID;   // MeasurementValueID of laser intensity
    private MeasChannelID mPulseFrequencyChannelID; // MeasurementValueID of laser repetition rate
    private MeasChannelID mTemperatureChannelID;    // MeasurementValueID of Temperature

    /**
     * Obtained in onCreate and released in onDestroy; it is used only to register and unregister
     * mBroadcastReceiver.
     */
    private LocalBroadcastManager mBroadcastManager = null;

    /* Use this function to create the argument bundle for a new instance of this fragment.
     */
    static Bundle prepareArgs(int stationID, int deviceID, boolean imperialUnits) {
        // Values are read back in onCreate, which throws when the fragment was created without
        // this bundle.
        Bundle args = new Bundle();
        args.putInt(ARG_STATION_ID, stationID);
        args.putInt(ARG_DEVICE_ID, deviceID);
        args.putBoolean(ARG_UNITS_ID, imperialUnits);
        return args;
    }

    // builds a preset object from the current cloud settings
    private CloudPreset getCurCloudPresetObject() {
        // Snapshot of the live values as a preset with empty text fields, used to compare against
        // the entry picked in the spinner; the heights are passed both as numbers and as strings,
        // and all three LED checkboxes must already be inflated.
        return new CloudPreset("",
                mCloudHeightCurValue, String.valueOf(mCloudHeightCurValue),
                mCloudThicknessCurValue, String.valueOf(mCloudThicknessCurValue),
                "",
                new boolean[] {
                    mCloudBacklightLEDs[0].isChecked(),
                    mCloudBacklightLEDs[1].isChecked(),
                    mCloudBacklightLEDs[2].isChecked()});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are mandatory; a fragment created without prepareArgs fails here with an
        // IllegalArgumentException.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Argument bundle required, use FragmentMeasureData.prepareArgs()");
        }
        int stationID = args.getInt(ARG_STATION_ID);
        int deviceID  = args.getInt(ARG_DEVICE_ID);
        mUseImperialUnits = args.getBoolean(ARG_UNITS_ID);

        // Channel numbers of the device's cloud height and cloud thickness, bound to the station
        // and device taken from the arguments.
        mCloudHeightChannelID = new MeasChannelID(stationID, deviceID, 610);
        mCloudThicknessChannelID = new MeasChannelID(stationID, deviceID, 615);

        // LED channel IDs are stored in the same order as the mCloudBacklightLEDs checkboxes,
        // which readCurMeasurementValue relies on when it maps responses by index.
        mCloudBacklightLEDChannelIDs[0] = new MeasChannelID(stationID, deviceID, 701);
        mCloudBacklightLEDChannelIDs[1] = new MeasChannelID(stationID, deviceID, 702);
        mCloudBacklightLEDChannelIDs[2] = new MeasChannelID(stationID, deviceID, 703);

        // These three are polled by myMeasureTask; laser density is also part of the six-channel
        // request built on connection.
        mLaserDensityChannelID = new MeasChannelID(stationID, deviceID, 20101);
        mPulseFrequencyChannelID = new MeasChannelID(stationID, deviceID, 10300);
        mTemperatureChannelID = new MeasChannelID(stationID, deviceID, 4021);

        // onAttach runs before onCreate in the fragment lifecycle, so mActivity is already set
        // here; the binding completes later, asynchronously, in
        // MyServiceConnection.onServiceConnected.
        mActivity.bindService(new Intent(getActivity(), BluetoothService.class), mBTServiceConnection,  Context.BIND_AUTO_CREATE);

        // Register on broadcast manager for database and connection changes
        mBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        // Three actions are registered, but MyBroadcastReceiver acts only on the connection-change
        // action; the other two are received and ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("raldavex.measure.intent.action.DB_CHANNEL_LIST_CHANGED");
        intentFilter.addAction("raldavex.device.intent.action.BT_DEVICELIST_CHANGED");
        intentFilter.addAction("raldavex.device.intent.action.BT_CONNECTION_CHANGED");

        // Paired with the unregisterReceiver call in onDestroy.
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity is stored; for any other context mActivity keeps its previous
        // value.
        if (context instanceof FragmentActivity) {
            this.mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDestroy runs before onDetach, so it can still use mActivity for unbinding before it is
        // cleared here.
        this.mActivity = null;
    }

    @Override
    public void onDestroy() {
    	// Undoes the bindService and registerReceiver calls made in onCreate.
    	mActivity.unbindService(mBTServiceConnection);
    	mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastManager = null;
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void startMeasTask(BluetoothStationDevice_CHSIM Device) {
        // A new thread is created on every call; a thread stored earlier is replaced without being
        // interrupted here.
        mMeasTask = new myMeasureTask(Device);
        mMeasTask.start();
    }

    private void stopMeasTask() {
        // Interrupting ends the polling loop in myMeasureTask; a thread that has already finished
        // is left referenced.
        if (mMeasTask != null && mMeasTask.isAlive()) {
            mMeasTask.interrupt();
            mMeasTask = null;
        }
    }

    /**
     * Queries height, thickness, the three LEDs and laser density in one request and mirrors the
     * results into the controls without writing them back. The query runs on the calling thread.
     * With updateCloudPreset true, the spinner is also moved to a preset that matches the values
     * read.
     */
    private void readCurMeasurementValue(Boolean updateCloudPreset) {
        BluetoothService bluetoothService = mBTServiceConnection.getService();
        // Returns silently before the service is bound, before a station is connected, or before
        // the receiver has built the request.
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null || mMeasDataRequest == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // Channels missing from the response leave these at 0 and false, and those defaults then
        // take part in the preset comparison below.
        int curHeight = 0, curThickness = 0;
        boolean curBacklightStates[] = new boolean[3];
        UMB_Response curCloudSettingsResponse = bluetoothService.UMBQuery(mMeasDataRequest);
        if(curCloudSettingsResponse != null && curCloudSettingsResponse.isValid()) {
            for(L2PUMB_ChannelValue resChannel : curCloudSettingsResponse.getResponseData().getChannelValues()) {
                if(resChannel.ChannelID.intValue() == mCloudHeightChannelID.Channel) {
                    curHeight = resChannel.DataValue.getIntValue();
                    // Passing false keeps the read-back value from being written to the device
                    // again; the setter still snaps and clamps it against the thickness held at
                    // this moment.
                    setCloudHeightValue(curHeight, false);
                }
                if(resChannel.ChannelID.intValue() == mCloudThicknessChannelID.Channel) {
                    curThickness = resChannel.DataValue.getIntValue();
                    setCloudThicknessValue(curThickness, false);
                }
                if(resChannel.ChannelID.intValue() == mLaserDensityChannelID.Channel) {
                    mLaserDensityValue.setText(resChannel.DataValue.getString());
                }
                // The LED listener is muted while the boxes are set from the response, because
                // setChecked fires onCheckedChanged and would otherwise start a write for each
                // box.
                mBackLEDCheckboxListener.enabled = false;
                for(int l=0; l<mCloudBacklightLEDChannelIDs.length; ++l) {
                    if(resChannel.ChannelID.intValue() == mCloudBacklightLEDChannelIDs[l].Channel) {
                        curBacklightStates[l] = (resChannel.DataValue.getIntValue() != 0);
                        mCloudBacklightLEDs[l].setChecked(curBacklightStates[l]);
                    }
                }
                mBackLEDCheckboxListener.enabled = true;
            }
            // Each matching preset calls setSelection, so when several match, the last one stays
            // selected; with no match the current selection is kept. A selection fires
            // mCloudPresetSpinnerListener, which writes only when the preset is not a dummy and
            // differs from the live values.
            if (updateCloudPreset) {
                for (int i = 0; i < mCloudPresets.size(); i++) {
                    CloudPreset o = mCloudPresets.get(i);
                    if (o.CloudHeight == curHeight &&
                            o.CloudThickness == curThickness &&
                            o.CloudBacklight[0] == curBacklightStates[0] &&
                            o.CloudBacklight[1] == curBacklightStates[1] &&
                            o.CloudBacklight[2] == curBacklightStates[2]) {
                        if (mCloudPresetsSpinner != null) {
                            mCloudPresetsSpinner.setSelection(i);
                        }
                    }
                }
            }
        } else {
            // A failed or missing response is only logged; the controls keep whatever values they
            // showed before.
            Log.e(LOG_TAG, "ERROR reading current measurement values failed!");
        }
    }

    /* write cloud height value and re-read it from sensor to ensure changed
     * value is read back from sensor
     */
    private synchronized void writeCloudHeight(int value) {
		// The write methods share this guard: without a bound service, a connected station and a
		// CHSIM device on it, the request is dropped without any message to the user.
		BluetoothService bluetoothService = mBTServiceConnection.getService();
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // The metre value is sent as an unsigned 16-bit integer; writeCloudHeight is called only
        // from setCloudHeightValue, which passes the stored, clamped height.
        UInt16 curHeightValue = new UInt16(value);
        UMB_Request_CHSIM chsimReq = UMB_Request_CHSIM.Gen_SetCloudHeight(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, curHeightValue);
        // The task sends the request off the UI thread and re-reads all values afterwards, which
        // brings the value the device accepted back to the screen.
        new writeCHSIMValue_AsyncTask().execute(chsimReq);
    }

    private synchronized void saveCloudSettings() {
		BluetoothService bluetoothService = mBTServiceConnection.getService();
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // Asks the device to store its current cloud settings; nothing is taken from the controls.
        UMB_Request_CHSIM chsimReq = UMB_Request_CHSIM.Gen_SaveCloudSettings(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr);
        new writeCHSIMValue_AsyncTask().execute(chsimReq);
    }

    /*
     * Write value and reread it from device
     */
    private synchronized void writeCloudThickness(int value) {
		BluetoothService bluetoothService = mBTServiceConnection.getService();
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // Same path as writeCloudHeight, with the stored thickness from setCloudThicknessValue.
        UInt16 curThicknessValue = new UInt16(value);
        UMB_Request_CHSIM chsimReq = UMB_Request_CHSIM.Gen_SetCloudThickness(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, curThicknessValue);
        new writeCHSIMValue_AsyncTask().execute(chsimReq);
    }

    /*
     * Write new backlight to device and re-read it from sensor
     */
    private synchronized void writeBacklightLEDValue() {
		BluetoothService bluetoothService = mBTServiceConnection.getService();
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // All three LED states are sent every time, even when only one box changed.
        boolean state1 = mCloudBacklightLEDs[0].isChecked();
        boolean state2 = mCloudBacklightLEDs[1].isChecked();
        boolean state3 = mCloudBacklightLEDs[2].isChecked();
        UMB_Request_CHSIM[] chsimReqs = new UMB_Request_CHSIM[3];
        // The LED numbers passed to the generator are 1-based, while the checkbox array is
        // 0-based.
        chsimReqs[0] = UMB_Request_CHSIM.Gen_SetCloudBacklight(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, 1, state1);
        chsimReqs[1] = UMB_Request_CHSIM.Gen_SetCloudBacklight(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, 2, state2);
        chsimReqs[2] = UMB_Request_CHSIM.Gen_SetCloudBacklight(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, 3, state3);
        // The three requests run in one task, in order; a failed response for one does not stop
        // the others from being sent.
        new writeCHSIMValue_AsyncTask().execute(chsimReqs);
    }

    ///////////////////////////////////////////
    // SOG Height adjustment by hand / motor //
    ///////////////////////////////////////////

    private void incCloudHeight() {
        // The step is chosen from the sum before stepping. With z1=5900 and z2=100, the sum 6000
        // reaches the threshold, so z1 becomes 6000, and the setter keeps it because 6000 is a
        // multiple of 100.
        int newTemp = mCloudHeightCurValue;
        // check if z1 can be incremented in steps of 100 or 25
        if( newTemp + mCloudThicknessCurValue >= CLOUD_CEILING_STEP_THRESHOLD ) {
            newTemp += CLOUD_CEILING_STEP_HIGH;
        } else {
            newTemp += CLOUD_CEILING_STEP_LOW;
        }
        // true sends the result to the device; the setter may still round or clamp it before
        // sending.
        setCloudHeightValue(newTemp, true);
    }

    private void decCloudHeight() {
        // Uses > rather than >=. With z1=5900 and z2=100, the sum 6000 is not above the threshold,
        // so z1 drops by 25 to 5875, which the setter keeps as a multiple of 25.
        int newTemp = mCloudHeightCurValue;
        // check if z1 can be decremented in steps of 100 or 25
        if( newTemp + mCloudThicknessCurValue > CLOUD_CEILING_STEP_THRESHOLD ) {
            newTemp -= CLOUD_CEILING_STEP_HIGH;
        } else {
            newTemp -= CLOUD_CEILING_STEP_LOW;
        }
        // The setter raises values below its floor, so repeated presses stop at the larger of 100
        // m and 300 m minus the thickness.
        setCloudHeightValue(newTemp, true);
    }

    /////////////////////////////////////////////
    // SOG Thickness adjustment by hand / motor //
    /////////////////////////////////////////////

    private void incCloudThickness() {
        // Mirrors incCloudHeight with the roles of height and thickness swapped.
        int newTemp = mCloudThicknessCurValue;
        // Check if z2 can be incremented in steps of 100 or 25
        if( newTemp + mCloudHeightCurValue >= CLOUD_CEILING_STEP_THRESHOLD ) {
            newTemp += CLOUD_CEILING_STEP_HIGH;
        } else {
            newTemp += CLOUD_CEILING_STEP_LOW;
        }
        setCloudThicknessValue(newTemp, true);
    }

    private void decCloudThickness() {
        // Mirrors decCloudHeight, including the strict comparison at the threshold.
        int newTemp = mCloudThicknessCurValue;
        // Check if z2 can be decremented in steps of 100 or 25
        if( newTemp + mCloudHeightCurValue > CLOUD_CEILING_STEP_THRESHOLD ) {
            newTemp -= CLOUD_CEILING_STEP_HIGH;
        } else {
            newTemp -= CLOUD_CEILING_STEP_LOW;
        }
        setCloudThicknessValue(newTemp, true);
    }

    //////////////////////////////////////////////
    // Enable the sensor's TestMode or FreeRun //
    ////////////////////////////////////////////

    private synchronized void enableTestMode(boolean state) {
		BluetoothService bluetoothService = mBTServiceConnection.getService();
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // One of two command bytes is chosen by the checkbox state and sent through Gen_TestAdjust
        // with a dummy second byte; the result is shown only through the write task's error toast
        // and re-read.
        byte cmd = state?(byte)0x10:(byte)0x11;
        UMB_Request cmdReq = UMB_Request.Gen_TestAdjust(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, cmd, UMB_Request.DummyByte);
        new writeCHSIMValue_AsyncTask().execute(cmdReq);
    }

    private synchronized void enableFreerunMode(boolean state) {
		BluetoothService bluetoothService = mBTServiceConnection.getService();
        if(bluetoothService == null || bluetoothService.getCurConnStation() == null) {
            return;
        }
        BluetoothStationDevice_CHSIM connDevice = bluetoothService.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
        if(connDevice == null) {
            return;
        }

        // Same pattern as enableTestMode, with a different pair of command bytes chosen by state.
        byte cmd = state?(byte)0x33:(byte)0x34;
        UMB_Request cmdReq = UMB_Request.Gen_TestAdjust(connDevice.UMBDeviceAddr, connDevice.BTStation.UMBStationAddr, cmd, UMB_Request.DummyByte);
        new writeCHSIMValue_AsyncTask().execute(cmdReq);
    }


    /////////////////////////
    // GUI related methods //
    /////////////////////////

    /**
     * activates controls or deactivates them during updates
     * @param state passing false will disable all controls, passing true will enable them
     */
    private void enableCloudControls(boolean state) {

        // Every widget listed here must already be inflated; this is called from onCreateView,
        // around each write task and from the connection receiver.
        mCloudHeightValue.setEnabled(state);
        mCloudHeightDec.setEnabled(state);
        mCloudHeightInc.setEnabled(state);
        mCloudHeightSeekbar.setEnabled(state);

        mCloudThicknessValue.setEnabled(state);
        mCloudThicknessDec.setEnabled(state);
        mCloudThicknessInc.setEnabled(state);
        mCloudThicknessSeekbar.setEnabled(state);

        mCloudBacklightLEDs[0].setEnabled(state);
        mCloudBacklightLEDs[1].setEnabled(state);
        mCloudBacklightLEDs[2].setEnabled(state);

        mLaserDensityValue.setEnabled(state);
        mPulseFrequencyValue.setEnabled(state);
        mTemperatureValue.setEnabled(state);
        mCloudPresetsSpinner.setEnabled(state);
        mSaveSensor.setEnabled(state);
        mFreerun.setEnabled(state);
        mTestmode.setEnabled(state);
    }


    /// this method shows all controls by setting them visible.
    // It's used on device state changed intents
    private void showControls(boolean show) {
        // mDummyView is toggled with the scroll view so that it is available to take focus
        // whenever the controls are shown.
        if (show) {
            mViewMsgNoDevice.setVisibility(View.GONE);
            mDummyView.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.VISIBLE);
        } else {
            mViewMsgNoDevice.setVisibility(View.VISIBLE);
            mDummyView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
        }
    }

    // State changed listener for Testmode Checkbox
    private CompoundButton.OnCheckedChangeListener mTestmodeEnableListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed is true only while the user is touching the box, which filters out
            // setChecked calls made from code, so only user taps send a mode command.
            if(buttonView.isPressed()) {
                enableTestMode(isChecked);
            }
        }

    };

    // State changed listener for Freerun mode
    private CompoundButton.OnCheckedChangeListener mFreerunEnableListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Same user-only filter as the test-mode listener.
            if(buttonView.isPressed()) {
                enableFreerunMode(isChecked);
            }
        }

    };

    // on item selected listener for Cloud Preset Spinner
    private Spinner.OnItemSelectedListener mCloudPresetSpinnerListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // If the selected entry is a dummy, or compares equal to the live values, nothing is
            // changed or sent.
            CloudPreset curPreset = getCurCloudPresetObject();
            CloudPreset selectedPreset = (CloudPreset) parent.getItemAtPosition(position);

            // do not apply presets with dummy values
            // do not apply if selected preset == current preset parameters
            if (!selectedPreset.isDummy() && !curPreset.equals(selectedPreset)) {
                // apply selected preset to runtime-data
                // remember for writeBacklightLEDValue()
                setCloudHeightValue(selectedPreset.CloudHeight, true);
                // Height is applied before thickness, so the height is clamped against the old
                // thickness. Each setter starts its own write task, making three tasks in all
                // together with the LED write below.
                setCloudThicknessValue(selectedPreset.CloudThickness, true);
                // The listener is muted so that the three setChecked calls do not each start a
                // write; writeBacklightLEDValue then sends all three states in one task.
                mBackLEDCheckboxListener.enabled = false;
                mCloudBacklightLEDs[0].setChecked(selectedPreset.CloudBacklight[0]);
                mCloudBacklightLEDs[1].setChecked(selectedPreset.CloudBacklight[1]);
                mCloudBacklightLEDs[2].setChecked(selectedPreset.CloudBacklight[2]);
                mBackLEDCheckboxListener.enabled = true;
                // Write backlight states to device
                writeBacklightLEDValue();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Listener to apply the cloud height typed into the edit field to the sensor
     * and reset the preset selection
     */
    private TextView.OnEditorActionListener mCloudHeightEditTextListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action applies the value; other actions return false so the keyboard
            // handles them as usual.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    // Typed numbers are in the display unit: in feet mode 1000 becomes 304 m,
                    // which the setter snaps to 300 m and displays as 984 ft.
                    int curValue = Integer.parseInt(mCloudHeightValue.getText().toString());
                    setCloudHeightValue((mUseImperialUnits?feetToMeters(curValue):curValue), true);
                } catch(NumberFormatException nfe) {
                    return false;
                }
                // Moving focus to the dummy view ends editing, and the spinner goes back to its
                // first entry because the value no longer comes from a preset.
                mDummyView.requestFocus();
                mCloudPresetsSpinner.setSelection(0);
                return true;
            }
            return false;
        }

    };

    private SeekBar.OnSeekBarChangeListener mCloudHeightSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, the value is only snapped and shown locally; nothing is sent until
            // the finger lifts.
            if(fromUser) {
                setCloudHeightValue(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A single write is sent on release with the last snapped value, rather than one write
            // for each progress step.
            setCloudHeightValue(mCloudHeightCurValue, true);
            mCloudPresetsSpinner.setSelection(0);
        }
        
    };

    private TextView.OnEditorActionListener mCloudThicknessEditTextListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    int curValue = Integer.parseInt(mCloudThicknessValue.getText().toString());
                    // Same unit conversion as the height field: feet are turned into truncated
                    // metres before snapping.
                    setCloudThicknessValue((mUseImperialUnits?feetToMeters(curValue):curValue), true);
                } catch(NumberFormatException nfe) {
                    return false;
                }
                mDummyView.requestFocus();
                // Like the height field, confirming a typed thickness resets the spinner to its
                // first entry.
                mCloudPresetsSpinner.setSelection(0);
                return true;
            }
            return false;
        }

    };

    private SeekBar.OnSeekBarChangeListener mCloudThicknessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                // Progress is in metres; only user drags update the value here, without sending.
                setCloudThicknessValue(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the last snapped thickness once, on release.
            setCloudThicknessValue(mCloudThicknessCurValue, true);
            mCloudPresetsSpinner.setSelection(0);
        }
        
    };
    
    // Setup of all GUI elements
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout, wires every control to its listener and applies the expert-mode
        // preference; the controls' enabled and visible state follows the service connection at
        // this moment.
        mViewGroup = (ViewGroup) inflater.inflate(
                R.layout.fragment_measure_data, container, false);

        // If the sensor uses metric or imperial units set the software limit of 15000 m or 49200 ft.
        int cloudHeightMax;
        // This unit maximum bounds only typed input and the initial seekbar range; seekbar
        // progress is in metres, and updateSeekbarBorders replaces the maximum once a value is
        // set.
        if (mUseImperialUnits) {
            cloudHeightMax = CLOUD_CEILING_MAX_FT;
        } else {
            cloudHeightMax = CLOUD_CEILING_MAX;
        }

        mViewMsgNoDevice = mViewGroup.findViewById(R.id.msg_no_device);
        mScrollView = mViewGroup.findViewById(R.id.scrollView);
        mDummyView = mViewGroup.findViewById(R.id.focus_dummy);

        mUpdateProgress = mViewGroup.findViewById(R.id.set_cloudval_progress);
        // Hidden and disabled until a write task shows it.
        mUpdateProgress.setVisibility(View.INVISIBLE);
        mUpdateProgress.setEnabled(false);

        // cloud presets spinner
        mCloudPresetsSpinner = mViewGroup.findViewById(R.id.cloud_setting_presets);
        mCloudPresetsSpinner.setOnItemSelectedListener(mCloudPresetSpinnerListener);


        ((TextView) mViewGroup.findViewById(R.id.cloud_height_unit)).setText(mUseImperialUnits?R.string.measure_cloud_unit_feet:R.string.measure_cloud_unit_meter);
        mCloudHeightMax = mViewGroup.findViewById(R.id.cloud_height_max);
        mCloudHeightValue = mViewGroup.findViewById(R.id.cloud_height_value);
        // The same unit maximum bounds both edit fields, so thickness input is limited in the same
        // way as height input.
        mCloudHeightValue.setFilters(new InputFilter[] {
                new InputFilterMinMax("0", Integer.toString(cloudHeightMax))
        });
        mCloudHeightValue.setOnEditorActionListener(mCloudHeightEditTextListener);
        mCloudHeightSeekbar = mViewGroup.findViewById(R.id.set_cloud_height);
        mCloudHeightSeekbar.setMax(cloudHeightMax);
        mCloudHeightSeekbar.setOnSeekBarChangeListener(mCloudHeightSeekBarListener);

        mCloudHeightDec = mViewGroup.findViewById(R.id.dec_cloud_height);
        mCloudHeightDec.setOnClickListener(v -> decCloudHeight());

        mCloudHeightInc = mViewGroup.findViewById(R.id.inc_cloud_height);
        mCloudHeightInc.setOnClickListener(v -> incCloudHeight());

        ((TextView) mViewGroup.findViewById(R.id.cloud_thickness_unit)).setText(mUseImperialUnits?R.string.measure_cloud_unit_feet:R.string.measure_cloud_unit_meter);
        mCloudThicknessMax = mViewGroup.findViewById(R.id.cloud_thickness_max);
        mCloudThicknessValue = mViewGroup.findViewById(R.id.cloud_thickness_value);
        mCloudThicknessValue.setFilters(new InputFilter[] {
                new InputFilterMinMax("0", Integer.toString(cloudHeightMax))
        });
        mCloudThicknessValue.setOnEditorActionListener(mCloudThicknessEditTextListener);
        mCloudThicknessSeekbar = mViewGroup.findViewById(R.id.set_cloud_thickness);
        mCloudThicknessSeekbar.setMax(cloudHeightMax);
        mCloudThicknessSeekbar.setOnSeekBarChangeListener(mCloudThicknessSeekBarListener);

        mCloudThicknessDec = mViewGroup.findViewById(R.id.dec_cloud_thickness);
        mCloudThicknessDec.setOnClickListener(v -> decCloudThickness());

        mCloudThicknessInc = mViewGroup.findViewById(R.id.inc_cloud_thickness);
        mCloudThicknessInc.setOnClickListener(v -> incCloudThickness());

        mCloudBacklightLEDs[0] = mViewGroup.findViewById(R.id.set_backlight_led1);
        // Missing LED checkboxes are tolerated here, but getCurCloudPresetObject,
        // enableCloudControls and readCurMeasurementValue index all three directly.
        if(mCloudBacklightLEDs[0] != null) {
            mCloudBacklightLEDs[0].setOnCheckedChangeListener(mBackLEDCheckboxListener);
        }
        mCloudBacklightLEDs[1] = mViewGroup.findViewById(R.id.set_backlight_led2);
        if(mCloudBacklightLEDs[1] != null) {
            mCloudBacklightLEDs[1].setOnCheckedChangeListener(mBackLEDCheckboxListener);
        }
        mCloudBacklightLEDs[2] = mViewGroup.findViewById(R.id.set_backlight_led3);
        if(mCloudBacklightLEDs[2] != null) {
            mCloudBacklightLEDs[2].setOnCheckedChangeListener(mBackLEDCheckboxListener);
        }
        // enable processing of events from backlight checkboxes
        mBackLEDCheckboxListener.enabled = true;

        mSaveSensor = mViewGroup.findViewById(R.id.save_sensor);
        mSaveSensor.setOnClickListener(v -> saveCloudSettings());

        mTestmode = mViewGroup.findViewById(R.id.testMode_check);
        mTestmode.setOnCheckedChangeListener(mTestmodeEnableListener);
        mFreerun = mViewGroup.findViewById(R.id.freerunMode_check);
        mFreerun.setOnCheckedChangeListener(mFreerunEnableListener);
        
        mLaserDensityValue = mViewGroup.findViewById(R.id.measure_laser_density);
        mPulseFrequencyValue = mViewGroup.findViewById(R.id.pulse_frequency_value);
        mTemperatureValue = mViewGroup.findViewById(R.id.temperature_value);

        // Expert mode is read each time the view is created; without it the LED, test-mode, height
        // and thickness sections are hidden.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        mExpModeEnabled = p.getBoolean("pref_expert_mode", false);
        if (!mExpModeEnabled) {
            View cloudBackLightContainer = mViewGroup.findViewById(R.id.cloud_backlight_container);
            if (cloudBackLightContainer != null) {
                cloudBackLightContainer.setVisibility(View.GONE);
            }

            View testModeContainer = mViewGroup.findViewById(R.id.testMode_container);
            if (testModeContainer != null) {
                testModeContainer.setVisibility(View.GONE);
            }

            View cloudHeightContainer = mViewGroup.findViewById(R.id.cloud_height_container);
            if (cloudHeightContainer != null) {
                cloudHeightContainer.setVisibility(View.GONE);
            }

            View cloudThicknessContainer = mViewGroup.findViewById(R.id.cloud_thickness_container);
            if (cloudThicknessContainer != null) {
                cloudThicknessContainer.setVisibility(View.GONE);
            }
        }
        // Before the service is bound, getConnState returns false, so the controls start disabled
        // and hidden until a connection broadcast enables them.
        enableCloudControls(mBTServiceConnection.getConnState());
        showControls(mBTServiceConnection.getConnState());
        return mViewGroup;
    }

    @Override
    public void onDestroyView() {
        // Only the root reference is cleared; the individual view fields keep their references.
        mViewGroup = null;
        super.onDestroyView();
    }

    // backgroundtask to write values to device
    private class writeCHSIMValue_AsyncTask extends AsyncTask<UMB_Request, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the requests are sent; disabling the controls keeps the
            // user from changing values while requests are pending.
            enableCloudControls(false);
            if(mUpdateProgress != null) {
                mUpdateProgress.setEnabled(true);
                mUpdateProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(UMB_Request... params) {
            // Requests are sent one after another. Any null or invalid response marks the whole
            // batch as failed, but the remaining requests are still sent; without a service the
            // result is false.
            BluetoothService bluetoothService = mBTServiceConnection.getService();
            boolean setSuccess = false;
            if(bluetoothService != null) {
                setSuccess = true;
                for(UMB_Request cmd : params) {
                    UMB_Response cmdResponse = bluetoothService.UMBQuery(cmd);
                    if(cmdResponse == null || !cmdResponse.isValid()) {
                        setSuccess = false;
                    }
                }
            }
            return setSuccess;
        }

        @Override
        protected void onPostExecute(Boolean setSuccess) {
            // One toast reports a failure; the values are re-read in either case, so the screen
            // matches the device afterwards.
            if(!setSuccess) {
                SyncToast.showToast(getActivity(), getResources().getString(R.string.error_set_new_value), Toast.LENGTH_SHORT);
            }
            readCurMeasurementValue(false);
            enableCloudControls(true);
            if(mUpdateProgress != null) {
                mUpdateProgress.setEnabled(false);
                mUpdateProgress.setVisibility(View.INVISIBLE);
            }
        }

    }
    // set the max values for the two seekbars for cloud height and thickness depending on the current values
    @SuppressLint("DefaultLocale")
    private void updateSeekbarBorders() {
        // CLOUD_CEILING_MAX is used as maximum value and current height is subtracted.
        int remainingHeight = CLOUD_CEILING_MAX-(mCloudHeightCurValue+mCloudThicknessCurValue);
        // Scale remainingHeight to reduce resolution to maintain chosen cloud height/thickness
        // The closer both heights are to 15k. The less resolution/accuracy is available
        int scaledMax = maxScale(remainingHeight);

        // Calculate max ceiling for seekbar z1
        // by adding current cloud-height to remainingHeight and subtracting the loss
        int heightMax = mCloudHeightCurValue+remainingHeight-(CLOUD_CEILING_MAX-scaledMax);
        // Calculate max thickness for seekbar z2
        // by adding current cloud-thickness to remainingHeight and subtracting the loss
        int thicknessMax = mCloudThicknessCurValue+remainingHeight-(CLOUD_CEILING_MAX-scaledMax);

        // cloudCeiling and cloudTop equal 15000 minus the other dimension, the same ceilings the
        // setters clamp to. Worked example: with z1=1000 and z2=500 the remaining height is 13500
        // and maxScale gives 5159, so the loss is 9841. heightMax is 1000+13500-9841=4659 and
        // thicknessMax is 4159, while the labels show 14500 and 14000.
        int cloudCeiling = mCloudHeightCurValue + remainingHeight;
        int cloudTop     = mCloudThicknessCurValue + remainingHeight;
        // seekbar maxima are rounded down to 100 m steps
        thicknessMax = thicknessMax - thicknessMax % 100;
        heightMax = heightMax - heightMax % 100;

        // The labels are converted to feet for display, while the seekbar maxima stay in metres to
        // match the progress values.
        mCloudHeightSeekbar.setMax(heightMax);
        mCloudHeightMax.setText(String.format(Locale.ROOT, "%d",(mUseImperialUnits) ? metersToFeet(cloudCeiling):cloudCeiling));
        mCloudThicknessSeekbar.setMax(thicknessMax);
        mCloudThicknessMax.setText(String.format(Locale.ROOT, "%d",(mUseImperialUnits) ? metersToFeet(cloudTop):cloudTop));
    }

    /**
     * Static with a WeakReference, so the binding holds no strong reference to the fragment.
     * mService is null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private static final class MyServiceConnection implements ServiceConnection {

        private BluetoothService mService = null;
        private WeakReference<FragmentMeasureData> mFragment;

        MyServiceConnection(FragmentMeasureData fragment) {
            mFragment = new WeakReference<FragmentMeasureData>(fragment);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the fragment is already gone, the binder is ignored and mService stays null.
            if(mFragment.get() == null) {
                return;
            }
            BluetoothService.BTConnServiceBinder binder = (BluetoothService.BTConnServiceBinder)service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        BluetoothService getService() {
            return mService;
        }

        boolean getConnState() {
            // Reports false while the service is not bound, which onCreateView treats as
            // disconnected.
            if(mService != null) {
                return mService.getConnState();
            } else {
                return false;
            }
        }
    }
    ///////////////////////////////////////////
    // Setting new Cloudheight and Some Logic //
    ///////////////////////////////////////////

    // Conversion methods for unit system
    private int feetToMeters(int feet) {
        // Casting to int truncates: feetToMeters(1000) gives 304 and metersToFeet(300) gives 984,
        // so a round trip through both can lose a unit.
        return (int)(feet / 3.2808);
    }
    private int metersToFeet(int meters) {
        return(int)(meters * 3.2808);
    }

    // Calculate the loss of resolution/accuracy depending on the current values of the cloud
    // heights.
    private int maxScale(int remainingHeight) {
        // Cubic curve that falls from 15001 at a remaining height of 0 to about 1500 at 15000
        // remaining; at 13500 it gives 5159. updateSeekbarBorders treats 15000 minus this value as
        // the part cut off from both seekbar ranges.
        return ((int)((-13500d/Math.pow(CLOUD_CEILING_MAX, 3))*Math.pow(remainingHeight, 3)+CLOUD_CEILING_MAX)+1);
    }

    /**
     * Takes metres. It snaps the value, clamps it against the thickness, stores it, updates the
     * seekbar, text field and borders, and writes to the device only when sendToDevice is true.
     * Readback from the device passes false, so returned values are snapped the same way.
     */
    @SuppressWarnings("JavadocReference")
    @SuppressLint("DefaultLocale")
    /*
    The SOG uses two different steps sizes for the two cloud heights
    if the sum of both is >6k the sensor only allows z1/z2 changes in steps of 100m.
    If the sum is <6k, 25m steps are allowed for z1/z2.
    Therefore z1/z2 are first rounded down to next valid level, and then compared to minimum
    and maximum allowed values.
    Additionally, z1>=100 is enforced to avoid heights <100.
    @param sog_height holds the user input parameters for cloud height. Either typed in or moved by seekbar
     */
    private void setCloudHeightValue(int sog_height, boolean sendToDevice) {
        // round z1 down to the valid step size
        int newSOGCloudHeight = sog_height - ((sog_height+mCloudThicknessCurValue) > CLOUD_CEILING_STEP_THRESHOLD?sog_height%CLOUD_CEILING_STEP_HIGH:sog_height%CLOUD_CEILING_STEP_LOW);

        // If user wants to set z1 higher than 15k-z2 it's set to the max allowed value
        int maxAllowedCloudHeightVal = CLOUD_CEILING_MAX - mCloudThicknessCurValue;

        // Rounding tests the raw input plus the thickness against 6000. 6130 with z2=500 sums to
        // 6630, which is above the threshold, so 30 is dropped and 6100 remains. 4130 with z2=500
        // stays below, so 5 is dropped and 4125 remains.
        if(newSOGCloudHeight > maxAllowedCloudHeightVal) {
            newSOGCloudHeight = maxAllowedCloudHeightVal;
        }

        // If z2 is below the minimum (300m) the min for z1 is raised
        int minAllowedCloudHeightVal = mCloudThicknessCurValue<CLOUD_CEILING_MIN?CLOUD_CEILING_MIN-mCloudThicknessCurValue:0;

        // The floor is the larger of 100 and 300 minus the thickness: with z2=100 an input of 50
        // becomes 200. The floors are applied after the ceiling, so they win if the two conflict.
        if(newSOGCloudHeight < minAllowedCloudHeightVal) {
            newSOGCloudHeight = minAllowedCloudHeightVal;
        }

        if(newSOGCloudHeight < 100) {
            newSOGCloudHeight = 100;
        }

        // Stored before updateSeekbarBorders reads it. setProgress from code reports fromUser as
        // false, so the seekbar listener does not call back into this method.
        mCloudHeightCurValue = newSOGCloudHeight;
        mCloudHeightSeekbar.setProgress(newSOGCloudHeight);

        // Scaling to user selectable units is done last
        int newSOGCloudHeightVal = mUseImperialUnits?metersToFeet(newSOGCloudHeight):newSOGCloudHeight;
        mCloudHeightValue.setText(String.format(Locale.ROOT, "%d", newSOGCloudHeightVal));
        updateSeekbarBorders();

        if (sendToDevice) {
            // Sends the snapped and clamped value, not the raw input.
            writeCloudHeight(mCloudHeightCurValue);
        }
    }

    @SuppressLint("DefaultLocale")
    /*
    The SOG uses two different steps sizes for the two cloud heights
    if the sum of both is >6k the sensor only allows z1/z2 changes in steps of 100m.
    If the sum is <6k, 25m steps are allowed for z1/z2.
    Therefore z1/z2 are first rounded down to next valid level, and then compared to minimum
    and maximum allowed values.
    Additionally, z2>=100 is enforced and z1+z2 is kept within 300m..15k.
     */
    private void setCloudThicknessValue(int cloudThicknessValue, boolean sendToDevice) {
        // round z2 down to the valid step size
        int newCloudThicknessVal = cloudThicknessValue - ((cloudThicknessValue+mCloudHeightCurValue) > CLOUD_CEILING_STEP_THRESHOLD?cloudThicknessValue%CLOUD_CEILING_STEP_HIGH:cloudThicknessValue%CLOUD_CEILING_STEP_LOW);

        // Mirrors the height setter with the roles swapped: the ceiling is 15000 minus the height.
        // With z1=5900, an input of 160 sums to 6060, which is above the threshold, so 60 is
        // dropped and 100 remains.
        int maxAllowedCloudThicknessVal = CLOUD_CEILING_MAX - mCloudHeightCurValue;

        if(newCloudThicknessVal > maxAllowedCloudThicknessVal) {
            newCloudThicknessVal = maxAllowedCloudThicknessVal;
        }

        // The floor is the larger of 100 and 300 minus the height: with z1=150 an input of 100
        // becomes 150.
        int minAllowedThicknessVal = mCloudHeightCurValue<CLOUD_CEILING_MIN?CLOUD_CEILING_MIN-mCloudHeightCurValue:0;

        if(newCloudThicknessVal < minAllowedThicknessVal) {
            newCloudThicknessVal = minAllowedThicknessVal;
        }


        if(newCloudThicknessVal < 100) {
            newCloudThicknessVal = 100;
        }

        // Stored before updateSeekbarBorders, which derives both seekbar maxima from the current
        // height and thickness.
        mCloudThicknessCurValue = newCloudThicknessVal;
        mCloudThicknessSeekbar.setProgress(newCloudThicknessVal);
        // Always remember everything is set in meters
        // Scale to user chosen presentation and set TextView
        int cloudThicknessDisplay = mUseImperialUnits ? metersToFeet(newCloudThicknessVal) : newCloudThicknessVal;
        mCloudThicknessValue.setText(String.format(Locale.ROOT, "%d",cloudThicknessDisplay));
        updateSeekbarBorders();

        if (sendToDevice) {
            writeCloudThickness(mCloudThicknessCurValue);
        }
    }

    ////////////////////////////////////////////
    // Run in background to get some sensordata //
    ////////////////////////////////////////////

    public class myMeasureTask extends Thread {
        UMB_Response resp;
        BluetoothStationDevice_CHSIM mDevice;

        myMeasureTask(BluetoothStationDevice_CHSIM Device) {
            mDevice = Device;
        }

        public void run() {
            // A null device, as when a connected station has no CHSIM device, makes the thread end
            // at once.
            if(mDevice != null) {

                // Only the live readouts are polled here; the cloud settings are read by
                // readCurMeasurementValue after each write and on connection.
                UInt16[] curRequestIDs = new UInt16[3];
                curRequestIDs[0] = new UInt16(mLaserDensityChannelID.Channel);
                curRequestIDs[1] = new UInt16(mPulseFrequencyChannelID.Channel);
                curRequestIDs[2] = new UInt16(mTemperatureChannelID.Channel);

                UMB_Request cur_request = UMB_Request.Gen_ReadMultiChannelDataRequest(mDevice.UMBDeviceAddr, mDevice.BTStation.UMBStationAddr, curRequestIDs);

                // The sleep comes first, so the first reading appears about one second after
                // start; queries go directly to the device's station rather than through the
                // service.
                while(!this.isInterrupted()) {
                    try {
                        sleep(1000);
                        resp = mDevice.BTStation.UMBQuery(cur_request);
                        if(resp != null && resp.isValid()) {
                            // Views may be changed only on the UI thread, so the values are
                            // applied in a runnable posted to the activity.
                            mActivity.runOnUiThread(() -> {
                                for(L2PUMB_ChannelValue channelValue : resp.getResponseData().getChannelValues()) {
                                    if(channelValue.ChannelID.intValue() == mLaserDensityChannelID.Channel) {
                                        mLaserDensityValue.setText(channelValue.DataValue.getString());
                                    }
                                    if(channelValue.ChannelID.intValue() == mPulseFrequencyChannelID.Channel) {
                                        // The raw pulse frequency is divided by 1000 and shown
                                        // with two decimals, so 12340 appears as 12.34.
                                        mPulseFrequencyValue.setText(String.format(Locale.ROOT, "%.2f", (channelValue.DataValue.getFloatValue()/1000f)));
                                    }
                                    if(channelValue.ChannelID.intValue() == mTemperatureChannelID.Channel) {
                                        mTemperatureValue.setText(String.format(Locale.ROOT, "%.2f", channelValue.DataValue.getFloatValue()));
                                    }
                                }

                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // sleep() clears the interrupt flag; restore it so the loop ends
                        interrupt();
                    }
                }
            }
        }
    }
    /**
     * enabled is cleared around setChecked calls made from code, so that only user changes are
     * written. Any write sends all three LED states and resets the preset spinner to its first
     * entry.
     */
    private class myBackLEDCheckboxListener implements CompoundButton.OnCheckedChangeListener {
        boolean enabled = true;
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (enabled) {
                writeBacklightLEDValue();
                mCloudPresetsSpinner.setSelection(0);
            }
        }
    }

    private myBackLEDCheckboxListener mBackLEDCheckboxListener = new myBackLEDCheckboxListener();

    /**
     * Static with a WeakReference, so registration holds no strong reference to the fragment; it
     * still reaches the fragment's private members as a nested class.
     */
    private final static class MyBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<FragmentMeasureData> mFragment;

        public MyBroadcastReceiver(FragmentMeasureData fragment) {
            mFragment = new WeakReference<FragmentMeasureData>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentMeasureData fragment = mFragment.get();
            if(fragment == null) {
                return;
            }
            String action = intent.getAction();

            // react on connection changes
            if (action != null && action.equals("raldavex.device.intent.action.BT_CONNECTION_CHANGED")) {
                Bundle curBundle = intent.getExtras();
                // Missing extras are treated the same as a disconnect.
                if (curBundle != null && curBundle.getBoolean("BT_CONN_STATE")) {
                    fragment.enableCloudControls(true);
                    fragment.showControls(true);
                    // once device is connected update measurement data request
                    BluetoothStation connStation = fragment.mBTServiceConnection.getService().getCurConnStation();
                    if (connStation != null) {
                        BluetoothStationDevice_CHSIM connectedDevice = connStation.findDevice(BluetoothStationDevice_CHSIM.class);
                        if (connectedDevice != null) {

                            // Six channels: height, thickness, the three LEDs and laser density,
                            // which are the channels readCurMeasurementValue looks for.
                            UInt16[] curRequestIDs = new UInt16[6];
                            curRequestIDs[0] = new UInt16(fragment.mCloudHeightChannelID.Channel);
                            curRequestIDs[1] = new UInt16(fragment.mCloudThicknessChannelID.Channel);
                            curRequestIDs[2] = new UInt16(fragment.mCloudBacklightLEDChannelIDs[0].Channel);
                            curRequestIDs[3] = new UInt16(fragment.mCloudBacklightLEDChannelIDs[1].Channel);
                            curRequestIDs[4] = new UInt16(fragment.mCloudBacklightLEDChannelIDs[2].Channel);
                            curRequestIDs[5] = new UInt16(fragment.mLaserDensityChannelID.Channel);

                            fragment.mMeasDataRequest = UMB_Request.Gen_ReadMultiChannelDataRequest(
                                    connectedDevice.UMBDeviceAddr, connectedDevice.BTStation.UMBStationAddr, curRequestIDs);
                            // depending on the version of the sensor and the selected presentation of altitude in
                            // meters or feet, the default presets are chosen
                            if (fragment.mCloudPresets == null) {
                                if (fragment.mUseImperialUnits) {
                                    if (connectedDevice.ProjectID == 2003) {
                                        // 8k Defaults
                                        fragment.mCloudPresets = CloudPreset.getDefault8kFt();
                                    } else {
                                        // 15k Defaults
                                        fragment.mCloudPresets = CloudPreset.getDefault15kFt();
                                    }
                                } else {
                                    if (connectedDevice.ProjectID == 2003) {
                                        // 8k Defaults
                                        fragment.mCloudPresets = CloudPreset.getDefault8kM();
                                    } else {
                                        // 15k Defaults
                                        fragment.mCloudPresets = CloudPreset.getDefault15kM();
                                    }
                                }
                                // If expert mode is NOT enabled remove the first preset to prevent selection
                                if (!fragment.mExpModeEnabled) {
                                    // Removes the first entry of the list just obtained, so
                                    // without expert mode the spinner's first position holds what
                                    // was the second default.
                                    fragment.mCloudPresets.remove(0);
                                }

                                CloudPresetSpinnerAdapter sogLevelAdapter = new CloudPresetSpinnerAdapter(fragment.mActivity, fragment.mCloudPresets);
                                fragment.mCloudPresetsSpinner.setAdapter(sogLevelAdapter);
                            }
                            // Selecting the first entry before reading lets
                            // readCurMeasurementValue(true) move the spinner to a matching preset
                            // when there is one.
                            fragment.mCloudPresetsSpinner.setSelection(0);
                            fragment.readCurMeasurementValue(true);
                        }
                        // Started even when no CHSIM device was found, in which case myMeasureTask
                        // ends at once; a polling thread started earlier is not stopped here.
                        fragment.startMeasTask(connectedDevice);
                    }
                } else { // disconnected
                    // Controls are hidden and disabled, fields cleared and polling stopped;
                    // mMeasDataRequest and the preset list are kept for the next connection.
                    fragment.showControls(false);
                    fragment.enableCloudControls(false);
                    fragment.Blank();
                    fragment.stopMeasTask();
                }
            }
        }
    }
    private MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver(this);
    // clear fields with neutral/reset values
    void Blank() {
        // Only the two edit fields and laser density are cleared; pulse frequency and temperature
        // keep their last values.
        mCloudHeightValue.setText("---");
        mCloudThicknessValue.setText("---");
        mLaserDensityValue.setText("---");
    }

    /**
     * Set in onAttach and cleared in onDetach; used for binding, broadcasts, preferences, adapters
     * and posting work to the UI thread.
     */
    private FragmentActivity mActivity;
    /**
     * Created along with the fragment and passed to bindService in onCreate and to unbindService
     * in onDestroy.
     */
    private MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);

}
