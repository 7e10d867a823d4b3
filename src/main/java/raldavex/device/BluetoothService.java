/*
 * Keeps one Bluetooth station connected at a time and shares it with bound clients.
 * connectBTDevice runs on a single background thread: it drops any current station, opens an
 * RFCOMM socket and initialises a cloud simulator at the address from the preferences. Only then
 * does it publish the station in mCurConnStation and start a status poll every two seconds and the
 * data collector. Each state change is announced with an ACTION_CONNECTION_CHANGED local broadcast
 * carrying a code: 2 initialising, 3 connected, -1 failed, 0 disconnected. Queries from the UI and
 * the collector all go through the station read from mCurConnStation and return null once it is
 * cleared.
 */
package raldavex.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import raldavex.app.chsimapp.R;
import raldavex.device.CHSIM.BluetoothStationDeviceStatus_CHSIM;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasStation;
import raldavex.measure.ServiceDataCollector;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * Connects one bonded Bluetooth device (SPP) at a time, initialises the cloud simulator behind it,
 * refreshes its status while connected and has its channels collected into the database.
 */
public class BluetoothService extends Service implements ServiceDataCollector.DataCollector_QueryInterface
{
    private static final String TAG = "BluetoothService";
    public static final String ACTION_CONNECTION_CHANGED = "raldavex.device.intent.action.BT_CONNECTION_CHANGED";
    /**
     * Serial Port Profile service UUID, used by createRfcommSocketToServiceRecord to find the
     * device's RFCOMM channel.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UMB_Address UMB_STATION_ADDR = new UMB_Address(15, 1);
    private static final int STATUS_REFRESH_MS = 2000;
    private static final int QUERY_INTERVAL_MS = 1000;
    private static final int TRANSMIT_INTERVAL_MS = 60000;
    /**
     * Registered for the simulator in the database on every successful connect, replacing any
     * earlier list for that station and device.
     */
    private static final int[] COLLECTED_CHANNELS = {610, 615, 701, 702, 703, 20101, 10300, 4021};

    private final BTConnServiceBinder mBinder = new BTConnServiceBinder();
    /**
     * A single thread, so connect attempts run strictly one after another; a second tap waits
     * until the first attempt has finished and then disconnects its station.
     */
    private final ExecutorService mConnectExecutor = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService mStatusRefresh = null;
    /**
     * Volatile because it is written on the connect thread and read on the main thread, the status
     * thread and by the collector. Readers copy it to a local once, so a concurrent disconnect
     * cannot turn it null between the check and the use.
     */
    private volatile BluetoothStation mCurConnStation = null;
    private DBMeasurement mDatabase;
    private MeasStation mMeasStation;
    private ServiceDataCollector mDataCollector = null;
    /**
     * Tracks the bind separately from mDataCollector, because the bind is in force, and must be
     * undone, even before the collector connects or after it disconnects.
     */
    private boolean mCollectorBound = false;

    private final ServiceConnection mCollectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDataCollector = ((ServiceDataCollector.DataCollectorServiceBinder) service).getService();
            // Collection starts only if a station is still connected when the bind completes; a
            // disconnect in between leaves it unstarted.
            BluetoothStation station = mCurConnStation;
            if (station != null) {
                mDataCollector.StartCollection(BluetoothService.this, mMeasStation, mDatabase, station.UMBStationAddr);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDataCollector = null;
        }
    };

    public class BTConnServiceBinder extends Binder
    {
        public BluetoothService getService()
        {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mDatabase = new DBMeasurement(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        // The connection goes first so the status thread and the collector stop before the
        // database they write to is closed.
        disconnectBTDevice();
        mConnectExecutor.shutdownNow();
        mDatabase.close();
        super.onDestroy();
    }

    public BluetoothStation getCurConnStation()
    {
        return mCurConnStation;
    }

    public boolean getConnState()
    {
        BluetoothStation station = mCurConnStation;
        return (station != null) && station.isConnected();
    }

    public UMB_Response UMBQuery(UMB_Request request)
    {
        BluetoothStation station = mCurConnStation;
        return (station != null) ? station.UMBQuery(request) : null;
    }

    public Set<BluetoothDevice> getBondedDevices()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // On hardware without Bluetooth there is no adapter; an empty set spares callers a null
        // check.
        return (adapter != null) ? adapter.getBondedDevices() : Collections.emptySet();
    }

    /**
     * Connects the device and initialises the cloud simulator behind it, off the main thread;
     * broadcasts state 2 while initialising, then 3, or -1 when that fails.
     */
    public void connectBTDevice(BluetoothDevice device)
    {
        mConnectExecutor.execute(() -> {
            // Any current station is dropped first, which also sends state 0 before this attempt's
            // state 2.
            disconnectBTDevice();
            sendConnectionChanged(2, device.getName());
            BluetoothStation station = null;
            try {
                station = new BluetoothStation(device.createRfcommSocketToServiceRecord(SPP_UUID), UMB_STATION_ADDR);
                station.connect();
                // The simulator's UMB device id is read from the preferences on each attempt, so a
                // changed setting takes effect on the next connect.
                BluetoothStationDevice_CHSIM chsim = new BluetoothStationDevice_CHSIM(station, getIntPreference(R.string.pref_devcon_address, R.string.pref_devcon_address_default));
                if (chsim.init()) {
                    station.addDevice(chsim);
                    // The station is published only after init succeeded, so clients never see a
                    // half-initialised station; collection comes after it because the collector's
                    // bind callback reads mCurConnStation.
                    mCurConnStation = station;
                    startStatusRefresh(chsim);
                    startDataCollection(chsim);
                    sendConnectionChanged(3, device.getName());
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, "connecting " + device.getAddress() + " failed", e);
            }
            // Reached when init returned false or an IOException was thrown; a station that was
            // created is closed before state -1 is sent.
            if (station != null) {
                station.disconnect();
            }
            sendConnectionChanged(-1, device.getName());
        });
    }

    /**
     * Synchronised because the connect thread, onDestroy and clients may call it; clearing
     * mCurConnStation first makes new queries return null while the rest is torn down. With no
     * station it returns at once and sends no broadcast.
     */
    public synchronized void disconnectBTDevice()
    {
        BluetoothStation station = mCurConnStation;
        if (station == null)
            return;
        mCurConnStation = null;
        if (mStatusRefresh != null) {
            mStatusRefresh.shutdownNow();
            mStatusRefresh = null;
        }
        if (mCollectorBound) {
            if (mDataCollector != null)
                mDataCollector.StopCollection();
            unbindService(mCollectorConnection);
            mCollectorBound = false;
            mDataCollector = null;
        }
        station.disconnect();
        sendConnectionChanged(0, null);
    }

    private void sendConnectionChanged(int deviceState, String deviceName)
    {
        Intent intent = new Intent(ACTION_CONNECTION_CHANGED);
        intent.putExtra("BT_DEVICE_STATE", deviceState);
        intent.putExtra("BT_DEVICE_NAME", deviceName);
        // True only for state 3, so listeners that need just a connected flag can ignore the
        // codes.
        intent.putExtra("BT_CONN_STATE", deviceState == 3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startStatusRefresh(BluetoothStationDevice_CHSIM device)
    {
        mStatusRefresh = Executors.newSingleThreadScheduledExecutor();
        // The first poll runs one interval after the start; a poll with no answer sends no
        // broadcast, so listeners keep showing the last status.
        mStatusRefresh.scheduleAtFixedRate(() -> {
            if (device.getDeviceStatus().refresh()) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BluetoothStationDeviceStatus_CHSIM.ACTION_STATUS_UPDATED));
            }
        }, STATUS_REFRESH_MS, STATUS_REFRESH_MS, TimeUnit.MILLISECONDS);
    }

    private int getIntPreference(int keyId, int defaultId)
    {
        // Preferences are stored as strings under the resource entry name of keyId, with the
        // defaultId string used when unset, and are then parsed as integers.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getResources().getResourceEntryName(keyId), getString(defaultId)));
    }

    //------------------------------------------------------ DATA COLLECTION -----------------------------------

    private void startDataCollection(BluetoothStationDevice_CHSIM device)
    {
        // The station and the channel list are set before binding, because the collector's bind
        // callback passes mMeasStation and the database to StartCollection.
        mMeasStation = new MeasStation(getIntPreference(R.string.pref_devcon_station_id, R.string.pref_devcon_station_id_default));
        // The device column holds the simulator's raw 16-bit UMB address as an int.
        mDatabase.setMeasChannels(mMeasStation.StationID, device.UMBDeviceAddr.getRawAddressUInt16().intValue(), COLLECTED_CHANNELS);
        // bindService returns false when the collector cannot be bound; mCollectorBound then stays
        // false and disconnectBTDevice skips the unbind.
        mCollectorBound = bindService(new Intent(this, ServiceDataCollector.class), mCollectorConnection, BIND_AUTO_CREATE);
    }

    @Override
    public UMB_Response DataCollector_UMBQuery(UMB_Request umb_request)
    {
        // Collector queries take the same path as UI queries, so they run one at a time on the
        // station's query thread and get null after a disconnect.
        return UMBQuery(umb_request);
    }

    @Override
    public int DataCollector_GetQueryInterval(int DeviceAddr)
    {
        // The same interval is returned for every device address.
        return QUERY_INTERVAL_MS;
    }

    @Override
    public int DataCollector_GetTransmitInterval()
    {
        return TRANSMIT_INTERVAL_MS;
    }

    /**
     * This app has no cloud service.
     */
    @Override
    public boolean DataCollector_isCloudServiceEnabled()
    {
        return false;
    }
}
