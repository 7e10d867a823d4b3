package raldavex.device;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Frame;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * The connected Bluetooth end: its socket, its UMB master address and the devices found behind it.
 * All queries run one at a time on one thread of their own, which keeps the socket streams with a
 * single live reader and writer.
 */
public class BluetoothStation
{
    private static final String TAG = "BluetoothStation";

    public final UMB_Address UMBStationAddr;
    private final BluetoothSocket mSocket;
    /**
     * A single thread, so two queries never interleave on the socket streams.
     */
    private final ExecutorService mQueryExecutor = Executors.newSingleThreadExecutor();
    private final ArrayList<BluetoothStationDevice> mDevices = new ArrayList<>();
    private volatile boolean mConnected = false;

    public BluetoothStation(BluetoothSocket socket, UMB_Address stationAddr)
    {
        mSocket = socket;
        UMBStationAddr = stationAddr;
    }

    void connect() throws IOException
    {
        mSocket.connect();
        mConnected = true;
    }

    void disconnect()
    {
        // Cleared first so new queries return null at once. Queries still in the executor are
        // interrupted by shutdownNow.
        mConnected = false;
        mQueryExecutor.shutdownNow();
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "closing the socket failed", e);
        }
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    void addDevice(BluetoothStationDevice device)
    {
        mDevices.add(device);
    }

    public <T> T findDevice(Class<T> deviceClass)
    {
        for (BluetoothStationDevice device : mDevices) {
            // Returns the first device that is an instance of the class, subclasses included; null
            // when none is.
            if (deviceClass.isInstance(device))
                return deviceClass.cast(device);
        }
        return null;
    }

    /**
     * Sends the request and waits for its answer; null when not connected, on a timeout, or when
     * the answer does not belong to the request.
     */
    public UMB_Response UMBQuery(UMB_Request request)
    {
        if (!mConnected)
            return null;
        try {
            // get() blocks the caller until the answer arrives. Once the executor is shut down,
            // submit throws and the query returns null.
            return mQueryExecutor.submit(() -> {
                UMB_Response response = UMB_Frame.UMBQuery(request, UMB_Frame.UMB_TIMEOUT_LONG, 2, mSocket.getInputStream(), mSocket.getOutputStream());
                // A response that does not match the request is treated like no answer.
                return UMB_Frame.verifyReqRespMatch(request, response) ? response : null;
            }).get();
        } catch (Exception e) {
            Log.e(TAG, request.getName() + " failed: " + e);
            return null;
        }
    }

    /**
     * Resets the device to its factory defaults and reads its configuration again.
     */
    public boolean resetFactoryDefaults(BluetoothStationDevice device)
    {
        // The configuration is read again only when the reset was answered, because the device's
        // stored values change.
        return device.query(UMB_Request.Gen_ResetDefaults(device.UMBDeviceAddr, UMBStationAddr)) != null && device.init();
    }
}
