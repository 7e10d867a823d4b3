/*
 * Keeps measurement data in an SQLite database with two tables. meas_channel lists which channels
 * of each station and device are collected and whether each is enabled. meas_value holds one row
 * per measured value with its timestamp, status, location meta data and flags. setMeasChannels
 * replaces a device's channel list in one transaction and announces the change by local broadcast,
 * and getMeasChannels reads it back with filters. addValueSet writes all values of a set with
 * shared meta data, and gcCheck with gcMeasValues bound meas_value by deleting its oldest rows by
 * id.
 */
package raldavex.measure;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * The measurement database: the channels of each station with their enabled flag, and the
 * measured values with their meta data, bounded by gcCheck and gcMeasValues.
 */
public class DBMeasurement extends SQLiteOpenHelper
{
    public static final String ACTION_CHANNEL_LIST_CHANGED = "raldavex.measure.intent.action.DB_CHANNEL_LIST_CHANGED";
    private static final String DB_NAME = "measurement.db";
    /**
     * Above 10000 rows gcCheck reports the table as too big; a keepNewest cleanup then keeps at
     * most the rows among the newest 5000 ids.
     */
    public static final int GC_MAX_VALUES = 10000;
    public static final int GC_KEEP_VALUES = 5000;

    public enum MEAS_CH_ENABLE_FILTER { MEAS_CH_ENABLE_ALL, MEAS_CH_ENABLE_ENABLED }
    public enum MEAS_CH_USEREDIT_FILTER { MEAS_CH_USEREDIT_ALL }
    public enum MEAS_CH_DISPLAYED_FILTER { MEAS_CH_DISPLAYED_ALL }

    private final Context mContext;

    public DBMeasurement(Context context)
    {
        super(context, DB_NAME, null, 1);
        // The application context is kept so the broadcasts sent here do not hold on to the
        // caller.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The composite key allows each channel once per station and device.
        db.execSQL("CREATE TABLE meas_channel (station INTEGER, device INTEGER, channel INTEGER, enabled INTEGER, "
                + "PRIMARY KEY (station, device, channel))");
        // AUTOINCREMENT ids are never reused, so id order follows insert order, which gcMeasValues
        // relies on to find the oldest rows.
        db.execSQL("CREATE TABLE meas_value (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, station INTEGER, "
                + "device INTEGER, channel INTEGER, value REAL, status INTEGER, latitude REAL, longitude REAL, altitude REAL, "
                + "direction REAL, speed REAL, accuracy REAL, location_valid INTEGER, local_only INTEGER, store INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Replaces the channels of a device at a station with the given ones, all enabled, and tells
     * the listeners that the channel list changed.
     */
    public void setMeasChannels(int station, int device, int[] channels)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so a thrown exception rolls all of
            // it back and skips the broadcast. A channel listed twice breaks the primary key;
            // insert then returns -1 and the duplicate is skipped.
            db.delete("meas_channel", "station = ? AND device = ?", new String[] {String.valueOf(station), String.valueOf(device)});
            for (int channel : channels) {
                ContentValues row = new ContentValues();
                row.put("station", station);
                row.put("device", device);
                row.put("channel", channel);
                row.put("enabled", 1);
                db.insert("meas_channel", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent after the transaction ends, so listeners that reload the channels see the new list.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_CHANNEL_LIST_CHANGED));
    }

    /**
     * The channels of a station; device 0 stands for all its devices.
     */
    public HashMap<MeasChannelID, MeasChannel> getMeasChannels(int station, int device, MEAS_CH_ENABLE_FILTER enableFilter,
                                                               MEAS_CH_USEREDIT_FILTER userEditFilter, MEAS_CH_DISPLAYED_FILTER displayedFilter)
    {
        String selection = "station = ?";
        String[] args = {String.valueOf(station)};
        // Device 0 means no device filter; otherwise the second placeholder needs its own
        // argument, so the array is rebuilt with both values.
        if (device != 0) {
            selection += " AND device = ?";
            args = new String[] {String.valueOf(station), String.valueOf(device)};
        }
        if (enableFilter == MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED) {
            selection += " AND enabled = 1";
        }
        HashMap<MeasChannelID, MeasChannel> channels = new HashMap<>();
        try (Cursor c = getReadableDatabase().query("meas_channel", new String[] {"station", "device", "channel", "enabled"},
                selection, args, null, null, null)) {
            while (c.moveToNext()) {
                MeasChannelID id = new MeasChannelID(c.getInt(0), c.getInt(1), c.getInt(2));
                // Any nonzero stored value counts as enabled.
                channels.put(id, new MeasChannel(id, c.getInt(3) != 0));
            }
        }
        return channels;
    }

    /**
     * Stores the current values of the set with its meta data; store marks the rows to be kept for
     * transmission.
     */
    public void addValueSet(MeasValueSet set, boolean store)
    {
        MeasValueMeta meta = set.getMeta();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Every value in the set gets the same timestamp, location and flags from the one meta
            // object.
            for (MeasValue value : set.Values.values()) {
                ContentValues row = new ContentValues();
                row.put("timestamp", meta.Timestamp.getTime());
                row.put("station", value.ID.Station);
                row.put("device", value.ID.Device);
                row.put("channel", value.ID.Channel);
                row.put("value", value.Value);
                row.put("status", value.Status);
                row.put("latitude", meta.Latitude);
                row.put("longitude", meta.Longitude);
                row.put("altitude", meta.Altitude);
                row.put("direction", meta.Direction);
                row.put("speed", meta.Speed);
                row.put("accuracy", meta.Accuracy);
                row.put("location_valid", meta.LocationValid ? 1 : 0);
                row.put("local_only", meta.LocalOnly ? 1 : 0);
                row.put("store", store ? 1 : 0);
                db.insert("meas_value", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long getMeasValueCount()
    {
        // Counts all rows, whether marked for storing or not.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "meas_value");
    }

    /**
     * True when the values table has grown past its bound.
     */
    public boolean gcCheck()
    {
        // Strictly greater: 10000 rows pass, and 10001 call for a cleanup.
        return getMeasValueCount() > GC_MAX_VALUES;
    }

    /**
     * Deletes the oldest values: with keepNewest all but the newest GC_KEEP_VALUES, else all;
     * rows marked for storing only with dropStored.
     */
    public void gcMeasValues(boolean dropStored, boolean keepNewest)
    {
        // The literal 1 matches every row, so with dropStored the rows marked for storing are
        // deleted too.
        String selection = dropStored ? "1" : "store = 0";
        String[] args = null;
        // Without keepNewest, every row the first condition matches is deleted; with dropStored
        // false, that is every row not marked for storing.
        if (keepNewest) {
            // Compares ids with the current maximum instead of counting rows. With MAX(id) 12000,
            // ids up to 7000 go and ids 7001 to 12000 stay. Fewer than GC_KEEP_VALUES rows may
            // remain when some of those were deleted before.
            selection += " AND id <= (SELECT MAX(id) FROM meas_value) - ?";
            args = new String[] {String.valueOf(GC_KEEP_VALUES)};
        }
        getWritableDatabase().delete("meas_value", selection, args);
    }
}
