/*
 * Holds the simulator's latest device and measure status bytes, both -1 until the first successful
 * refresh, and turns them into display text. refresh is called by the device's init and by the
 * service's polling thread, while the text getters take a Context for UI use, hence the volatile
 * fields. A failed refresh leaves the previous values in place.
 */
package raldavex.device.CHSIM;

import android.content.Context;

import raldavex.app.chsimapp.R;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * Device and measure status of the cloud simulator: 0 is fine, device status 8 asks for
 * maintenance, anything else is an error.
 */
public class BluetoothStationDeviceStatus_CHSIM
{
    public static final String ACTION_STATUS_UPDATED = "raldavex.device.CHSIM.intent.action.BT_DEVICESTATUS_UPDATED";

    private final BluetoothStationDevice_CHSIM mDevice;
    private volatile int mDeviceStatus = -1;
    private volatile int mMeasureStatus = -1;

    BluetoothStationDeviceStatus_CHSIM(BluetoothStationDevice_CHSIM device)
    {
        mDevice = device;
    }

    /**
     * Reads both statuses from the device; false when it does not answer.
     */
    public boolean refresh()
    {
        UMB_Response response = mDevice.query(UMB_Request.Gen_StatusRequest(mDevice.UMBDeviceAddr, mDevice.BTStation.UMBStationAddr));
        if (response == null)
            return false;
        // Read as unsigned, so values stay in 0 to 255 and only the initial -1 counts as unknown.
        mDeviceStatus = response.getData().get(0) & 0xFF;
        mMeasureStatus = response.getData().get(1) & 0xFF;
        return true;
    }

    public int getDeviceStatus()
    {
        return mDeviceStatus;
    }

    public int getMeasureStatus()
    {
        return mMeasureStatus;
    }

    public String getDeviceStatus(Context context)
    {
        // Device status 8 gets its own warning text; the measure status has no such case, so 8
        // there shows as an error.
        return (mDeviceStatus == 8) ? context.getString(R.string.status_device_warning) : getText(context, mDeviceStatus);
    }

    public String getMeasureStatus(Context context)
    {
        return getText(context, mMeasureStatus);
    }

    private static String getText(Context context, int status)
    {
        if (status < 0)
            return context.getString(R.string.status_unknown);
        // status_error is formatted with the number, so status 5 yields the error text with 5
        // filled in.
        return (status == 0) ? context.getString(R.string.status_ok) : context.getString(R.string.status_error, status);
    }
}
