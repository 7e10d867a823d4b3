/*
 * Runs an Android bound service that polls UMB devices on a timer through a caller-supplied query
 * interface, gathers the values into one shared MeasValueSet, tags each set with the latest fused
 * location fix, stores it in the database and sends a local broadcast. StartCollection saves a
 * context, stops any running pool, builds one task per device from the station's enabled channels
 * and schedules each at its own interval on a pool that can be paused. Only the device with the
 * shortest interval publishes the set, and location updates are requested at its rate.
 * mCollectorLock guards the context and the pool, while a static lock in the device task lets only
 * one UMB query run at a time. A local channel-list-changed broadcast restarts collection with the
 * saved context.
 */
package raldavex.measure;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

public class ServiceDataCollector extends Service {
    private static final String TAG = "ServiceDataCollector";

    public static final String INTENT_DATACOLLECTOR_NEW_DATA = "raldavex.app.marwisapp.intent.action.INTENT_DATACOLLECTOR_NEW_DATA";

    /**
     * Null until StartCollection is first called; the publisher reads it on pool threads without
     * taking mCollectorLock.
     */
    private DataCollectorContext mCurDataCollectorContext;
    private LocalBroadcastManager mLocalBroadcastManager = null;

    private final ReentrantLock mCollectorLock = new ReentrantLock();
    /**
     * Refilled by each setupMeasValueSet; the pool created afterwards gets one thread per entry.
     */
    private final ArrayList<DataCollectorDevice> mDeviceQueryTasks = new ArrayList<>();
    /**
     * Stays null if no start ever found a device; after StopCollection it keeps the terminated
     * pool.
     */
    private CustomScheduledThreadPoolExecutor mScheduledPool = null;

    private final DataCollectorServiceBinder mBinder = new DataCollectorServiceBinder();
    private final MeasValueSetPublisher mMeasValuePublisher = new MeasValueSetPublisher();

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationCallback mLocationCallback;
    /**
     * Null until the first fix arrives; the publisher then keeps the last copied coordinates.
     */
    private volatile Location mCurLocation;
    private final MyLocalBroadcastReceiver mLocalBroadcastReceiver = new MyLocalBroadcastReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the client is created here; updates are requested later, once a fastest device is
        // known.
        mFusedLocationProviderClient = new FusedLocationProviderClient(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        //register local db broadcasts here
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction("raldavex.measure.intent.action.DB_CHANNEL_LIST_CHANGED");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; onDestroy unregisters it.
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, inFilter);
    }

    public class DataCollectorServiceBinder extends Binder {
        public ServiceDataCollector getService() {
            return ServiceDataCollector.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // The callback is still null if no collection ever set up a device.
        if(mFusedLocationProviderClient != null && mLocationCallback != null){
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        StopCollection();
        mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        mLocalBroadcastManager = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // Each start command opens the system location settings screen; the new-task flag is
        // required because a service has no activity task to start it in.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return START_STICKY;
    }



    /*
        Data acquisition and logging core stuff goes here
     */

    public interface DataCollector_QueryInterface {
        /**
         * A null or invalid response is logged as no data and nothing is stored for that run.
         */
        UMB_Response DataCollector_UMBQuery(UMB_Request umb_request);
        /**
         * Milliseconds between queries for the device address, used as the fixed-rate period; the
         * smallest one also becomes the fastest location interval.
         */
        int DataCollector_GetQueryInterval(int DeviceAddr);
        /**
         * Milliseconds between value sets that are flagged for storage by the publisher.
         */
        int DataCollector_GetTransmitInterval();
        /**
         * Passed as write_to_db when publishing, and in garbage collection a web push is tried
         * only while this returns false.
         */
        boolean DataCollector_isCloudServiceEnabled();
    }

    /**
     * The lock is reentrant, so the nested StopCollection and setupMeasValueSet calls re-enter it
     * instead of blocking.
     */
    public void StartCollection(DataCollector_QueryInterface querylistener, MeasStation measstation, DBMeasurement dataaquisition, UMB_Address master_addr) { //load measstation and more...
        mCollectorLock.lock();
        try {
            mCurDataCollectorContext = new DataCollectorContext(querylistener, measstation, dataaquisition, master_addr);

            // Stopping first keeps tasks of the previous pool from running beside the new ones;
            // the context is already replaced, so setup reads the new arguments.
            StopCollection();
            setupMeasValueSet();
            //scheduler...
            if (mDeviceQueryTasks.size() > 0) {
                // One core thread per device, but the shared static query lock still runs only one
                // query at a time.
                mScheduledPool = new CustomScheduledThreadPoolExecutor(mDeviceQueryTasks.size());
                for (DataCollectorDevice dev_temp : mDeviceQueryTasks) {
                    // Initial delay 0 starts every device at once; a run slower than its period
                    // delays the next run rather than overlapping it, an exception escaping run
                    // cancels that device's later runs, and a period of zero or less makes this
                    // call throw.
                    mScheduledPool.scheduleAtFixedRate(dev_temp, 0, dev_temp.TargetIntervalMS, TimeUnit.MILLISECONDS);
                }
            }
        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * shutdown keeps periodic tasks from starting again, the wait gives a running query 500 ms to
     * finish, and shutdownNow then interrupts the worker, which also wakes a worker parked in a
     * pause.
     */
    public void StopCollection() {
        mCollectorLock.lock();
        try {
            if (mScheduledPool != null && !mScheduledPool.isTerminated()) {
                mScheduledPool.shutdown();
                try {
                    if (!mScheduledPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        Log.e(TAG, "Still waiting for thread pool to be terminated...");
                        mScheduledPool.shutdownNow();
                    }
                } catch (InterruptedException intr_all) {
                    if (!mScheduledPool.isTerminated()) {
                        Log.e(TAG, "Terminating collector thread");
                        mScheduledPool.shutdownNow();
                        // Restores the caller's interrupt flag that the caught exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * Pausing only holds tasks before their next execution, so a query already running completes;
     * with no context or pool the call does nothing.
     */
    public void SuspendCollection(boolean dosuspend) {
        mCollectorLock.lock();
        try {
            if (mCurDataCollectorContext != null && mScheduledPool != null) {
                if (dosuspend) {
                    mScheduledPool.pause();
                } else {
                    mScheduledPool.resume();
                }
            }
        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * Does nothing before the first start; otherwise it rebuilds the tasks from the same
     * arguments, so the channel list is read again from the database.
     */
    public void RestartCollection() { //reconfig collection, e.g. after the channel list has changed...
        mCollectorLock.lock();
        try {
            DataCollectorContext restart_context = mCurDataCollectorContext;
            if (restart_context != null) {
                StopCollection();
                StartCollection(restart_context.DC_QueryInterface, restart_context.DC_MeasStation, restart_context.DC_DBDataSource, restart_context.DC_MasterAddr);
            }
        } finally {
            mCollectorLock.unlock();
        }
    }

    /**
     * Reads the context under the lock, then runs the database cleanup outside it, so start and
     * stop calls are not held up meanwhile; it is reached from the publisher on a pool thread that
     * holds the static query lock.
     */
    private synchronized void triggerGarbageCollection() {
        mCollectorLock.lock();
        DataCollectorContext gc_context;
        try {
            gc_context = mCurDataCollectorContext;
        } finally {
            mCollectorLock.unlock();
        }
        if (gc_context != null) {
            if (gc_context.DC_DBDataSource != null) {
                if(gc_context.DC_DBDataSource.gcCheck()) {
                    // Web push during cleanup is attempted only when the cloud service is reported
                    // disabled.
                    boolean gc_try_web_push = !gc_context.DC_QueryInterface.DataCollector_isCloudServiceEnabled();
                    gc_context.DC_DBDataSource.gcMeasValues(gc_try_web_push, true);
                }
            }
        }
    }


    //device, internal context and "MeasValueSetQuery" is created here...

    private void setupMeasValueSet() {
        //setup one "MeasValueSet" holding the meas channels and the MasterAddr for UMB_Requests, and one query task per device...
        mCollectorLock.lock();
        try {
            // Without a context the previous task list is left untouched.
            if (mCurDataCollectorContext != null) {
                //get channels and reduce them to enabled ones
                HashMap<MeasChannelID, MeasChannel> meas_channel = mCurDataCollectorContext.DC_DBDataSource.getMeasChannels(
                        mCurDataCollectorContext.DC_MeasStation.StationID, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                        DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
                // The set groups the enabled channels by device address in DeviceQuerySet, each
                // entry carrying the UMB request and channel list used by that device's task.
                MeasValueSet master_valueset = new MeasValueSet(meas_channel, mCurDataCollectorContext.DC_MasterAddr);

                //query interval per device is taken from DC_QueryInterface
                mDeviceQueryTasks.clear();
                // All tasks share master_valueset, so values from every device collect in one set.
                for (int curdev_int : master_valueset.DeviceQuerySet.keySet()) {
                    int curdev_intervall = mCurDataCollectorContext.DC_QueryInterface.DataCollector_GetQueryInterval(curdev_int);
                    DataCollectorDevice collector_dev = new DataCollectorDevice(curdev_int, curdev_intervall, mCurDataCollectorContext, master_valueset);
                    mDeviceQueryTasks.add(collector_dev);
                }
                //get device with the smallest query interval
                DataCollectorDevice small_interval_dev = null;
                // The strict comparison keeps the earlier device on ties: intervals 1000, 500, 500
                // select the first 500 ms device.
                int small_inter = Integer.MAX_VALUE;
                for (DataCollectorDevice check_dev : mDeviceQueryTasks) {
                    if (check_dev.TargetIntervalMS < small_inter) {
                        small_interval_dev = check_dev;
                        small_inter = check_dev.TargetIntervalMS;
                    }
                }
                //the fastest device publishes the value set and drives the location updates
                if (small_interval_dev != null) {
                    // The other tasks keep a null publisher and only add values, which go out with
                    // the next set published by this device.
                    small_interval_dev.setPublishValueSetInterface(mMeasValuePublisher);

                    LocationRequest locationRequest = new LocationRequest();
                    // With a 1000 ms fastest device the client asks for fixes every 5 s but
                    // accepts them as often as every 1 s.
                    locationRequest.setInterval(5000);
                    locationRequest.setFastestInterval(small_inter);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    // Removing the old callback keeps repeated setups from stacking up location
                    // listeners.
                    if (mLocationCallback != null) {
                        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                    }
                    mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            List<Location> locationList = locationResult.getLocations();
                            if (locationList.size() > 0) {
                                //The last location in the list is the newest
                                Location location = locationList.get(locationList.size() - 1);
                                if (location != null) {
                                    mCurLocation = location;
                                }
                            }
                        }
                    };
                    // Fixes are delivered on the main looper, while mCurLocation is read on pool
                    // threads, so the field is volatile.
                    mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
                }
            }
        } finally {
            mCollectorLock.unlock();
        }
    }



    //publish data...
    private interface MeasValueSetPublisherInterface {
        boolean publishMeasValueSet(MeasValueSet target, boolean write_to_db, int web_push_intervall);
    }

    private class MeasValueSetPublisher implements MeasValueSetPublisherInterface {

        /**
         * Starts at creation time, so with a 60000 ms transmit interval no set is flagged for
         * storage until 60 s after the publisher was created.
         */
        private Calendar mLastTimestamp = Calendar.getInstance();
        /**
         * Set on the first fix and never cleared, so later sets without a new fix reuse the last
         * coordinates and stay marked valid.
         */
        private boolean mLocationValid=false;
        //default current location
        double curLocLatitude=0;
        double curLocLongitude=0;
        double curLocAltitude=0;
        float curLocDirection=0;
        float curLocSpeed=0;
        float curLocAccuracy=0;


        /**
         * Counts published non-empty sets; cleanup runs on the 501st, then the count starts over.
         */
        private int measCount = 0;

        /**
         * One Intent without extras is reused for every broadcast.
         */
        final Intent data_broadcast = new Intent(INTENT_DATACOLLECTOR_NEW_DATA);

        @Override
        public boolean publishMeasValueSet(MeasValueSet target, boolean write_to_db, int web_push_intervall) {
            // Copies the newest fix into the publisher's fields; the fields are left as they are
            // while no fix exists.
            if(mCurLocation != null) {
                curLocLatitude = mCurLocation.getLatitude();
                curLocLongitude = mCurLocation.getLongitude();
                curLocSpeed = mCurLocation.getSpeed();
                curLocAltitude = mCurLocation.getAltitude();
                curLocAccuracy = mCurLocation.getAccuracy();
                curLocDirection = mCurLocation.getBearing();
                mLocationValid=true;
            }
            // Without a context nothing is stored or broadcast, yet the call still returns true.
            if (mCurDataCollectorContext != null) {
                Calendar cur_timestamp = Calendar.getInstance();
                // The final flag is the inverse of write_to_db, which the caller fills from the
                // cloud-service setting.
                MeasValueMeta value_meta = new MeasValueMeta(
                        cur_timestamp.getTime(),
                        curLocLatitude,
                        curLocLongitude,
                        curLocDirection,
                        curLocSpeed,
                        curLocAccuracy,
                        curLocAltitude,
                        mLocationValid,
                        !write_to_db
                );
                // The metadata is attached to the whole set before storage.
                target.updateMeta(value_meta);
                if (target.Values.size() > 0) {
                    boolean store_value = false;
                    //store flag is set at most once per web_push_intervall
                    if (cur_timestamp.getTimeInMillis() >= mLastTimestamp.getTimeInMillis() + web_push_intervall) {
                        mLastTimestamp = cur_timestamp;
                        store_value = true;
                    }
                    // Every set is handed to the database; store_value tells whether it is the one
                    // flagged in this interval.
                    mCurDataCollectorContext.DC_DBDataSource.addValueSet(target, store_value);
                    // Sent only after the database call returns, so receivers can read the new
                    // values.
                    mLocalBroadcastManager.sendBroadcast(data_broadcast);

                    ++measCount;
                    if (measCount > 500)
                    {
                        triggerGarbageCollection();
                        measCount = 0;
                    }

                }
            }
            // The result is always true and the caller ignores it.
            return true;
        }
    }

    /**
     * Immutable bundle of the start arguments, kept so RestartCollection can repeat them.
     */
    private static class DataCollectorContext {
        public final DataCollector_QueryInterface DC_QueryInterface;
        public final MeasStation DC_MeasStation;
        public final DBMeasurement DC_DBDataSource;
        public final UMB_Address DC_MasterAddr;

        public DataCollectorContext(DataCollector_QueryInterface queryinterface, MeasStation measstation, DBMeasurement dbmeasurement, UMB_Address master_addr) {
            DC_QueryInterface = queryinterface;
            DC_MeasStation = measstation;
            DC_DBDataSource = dbmeasurement;
            DC_MasterAddr = master_addr;
        }
    }

    /**
     * Periodic task for one device address: query it, merge the values into the shared set and
     * publish if this is the fastest device.
     */
    private static class DataCollectorDevice implements Runnable {
        public final int DeviceID;
        public final int TargetIntervalMS;
        private MeasValueSetPublisherInterface mPublishInterface = null;

        private final DataCollectorContext mCollectorContext;
        private final MeasValueSet mMeasValueSet;
        private final MeasValueSet.MeasQuerySet mMeasQuerySet;

        /**
         * Static, so it is shared by every instance in every pool, including tasks of an old pool
         * still finishing during a stop.
         */
        private static final ReentrantLock mQueryLock = new ReentrantLock();

        DataCollectorDevice(int deviceid, int targetintervall, DataCollectorContext context, MeasValueSet meas_valueset) {
            DeviceID = deviceid;
            TargetIntervalMS = targetintervall;
            mCollectorContext = context;
            mMeasValueSet = meas_valueset;
            // The device ID always comes from the same set's keys, so this entry exists.
            mMeasQuerySet = meas_valueset.DeviceQuerySet.get(DeviceID); //track down ref. in MeasValSet...(meas_dev)
        }

        public void setPublishValueSetInterface(MeasValueSetPublisherInterface publish_interface) {
            mPublishInterface = publish_interface;
        }

        @Override
        public void run() {
            // The unlock is in a finally block, so a query or value parsing that throws does not
            // leave the lock held for all device tasks.
            mQueryLock.lock();
            try {
                UMB_Response umb_response = mCollectorContext.DC_QueryInterface.DataCollector_UMBQuery(mMeasQuerySet.UMBRequest); //query current...
                if (umb_response != null && umb_response.isValid()) {
                    // A channel count mismatch is only logged; whatever values arrived are still
                    // stored.
                    if (umb_response.getResponseData().getChannelValues().size() != mMeasQuerySet.MeasChannels.size())
                        Log.e(TAG, "Invalid Response?! channels queried:" + mMeasQuerySet.MeasChannels.size() + "/received:" + umb_response.getResponseData().getChannelValues().size());
                    if (!umb_response.getResponseData().getChannelValues().isEmpty()) {
                        //add values to mMeasValueSet
                        for (L2PUMB_ChannelValue tempvalue : umb_response.getResponseData().getChannelValues()) {
                            // Each value records the station, the response's sender address and
                            // the channel ID, so it replaces the earlier value of the same channel
                            // in the set.
                            MeasValue tempmeas = new MeasValue(tempvalue.DataValue.getFloatValue(), tempvalue.Status, mCollectorContext.DC_MeasStation.StationID, umb_response.From.getRawAddressUInt16().intValue(), tempvalue.ChannelID.intValue());
                            mMeasValueSet.putValues(tempmeas);
                        }
                        if (mPublishInterface != null) {
                            try {
                                // write_to_db receives the cloud-service setting and the transmit
                                // interval sets the storage spacing; publishing errors are caught
                                // so they do not cancel this device's schedule.
                                mPublishInterface.publishMeasValueSet(mMeasValueSet, mCollectorContext.DC_QueryInterface.DataCollector_isCloudServiceEnabled(), mCollectorContext.DC_QueryInterface.DataCollector_GetTransmitInterval());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else
                    Log.e(TAG, "NO Data Received");
            } finally {
                mQueryLock.unlock();
            }
        }
    }

    //scheduled executor that can be paused and resumed
    private class CustomScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
        private final ReentrantLock pauseLock = new ReentrantLock();
        private final Condition unpaused = pauseLock.newCondition();
        /**
         * Written and read only while pauseLock is held.
         */
        private boolean isPaused;

        CustomScheduledThreadPoolExecutor(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            pauseLock.lock();
            try {
                while (isPaused) unpaused.await();
            } catch (InterruptedException ie) {
                t.interrupt();
            } finally {
                pauseLock.unlock();
            }
        }

        public void pause() {
            pauseLock.lock();
            try {
                isPaused = true;
            } finally {
                pauseLock.unlock();
            }
        }

        public void resume() {
            pauseLock.lock();
            try {
                isPaused = false;
                // Wakes every worker blocked in beforeExecute, not just one.
                unpaused.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

    private static class MyLocalBroadcastReceiver extends BroadcastReceiver {
        /**
         * A weak reference keeps the registered receiver from holding the service in memory after
         * it is gone.
         */
        private final WeakReference<ServiceDataCollector> mService;

        public MyLocalBroadcastReceiver(ServiceDataCollector service){
            mService = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ServiceDataCollector service = mService.get();
            // Broadcasts arriving after the service was collected are ignored.
            if(service==null)
                return;
            // The action string must match the one registered in onCreate.
            if("raldavex.measure.intent.action.DB_CHANNEL_LIST_CHANGED".equals(intent.getAction()))
                service.RestartCollection();
        }
    }
}
