/*
 * Builds the cloud simulator as a UMB device of class 12 at the configured id, with a fixed table
 * of six configuration entries. The entries are read in the order listed, since the configuration
 * keeps insertion order. init extends the base init with a status read, so a connection counts
 * only once versions, configuration and status have all answered. readVersions also takes the
 * project id from the same version answer.
 */
package raldavex.device.CHSIM;

import java.nio.ByteBuffer;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigDataType;
import raldavex.protocol.umb.UMB_ConfigurationParm;

/**
 * The cloud simulator: a UMB device of class 12 with its project id, status and configuration.
 */
public class BluetoothStationDevice_CHSIM extends BluetoothStationDevice
{
    public static final int UMB_DEVICE_CLASS = 12;

    public int ProjectID;
    /**
     * Created with the device itself, so refresh queries through this device's address and
     * station.
     */
    private final BluetoothStationDeviceStatus_CHSIM mDeviceStatus = new BluetoothStationDeviceStatus_CHSIM(this);

    public BluetoothStationDevice_CHSIM(BluetoothStation station, int deviceID)
    {
        super(station, new UMB_Address(UMB_DEVICE_CLASS, deviceID),
                new UMB_ConfigurationParm(new UInt16(0x0000), UMB_ConfigDataType.CFG_STR, 20, true, "DEVICE_NAME"),
                new UMB_ConfigurationParm(new UInt16(0x0014), UMB_ConfigDataType.CFG_STR, 40, false, "DEVICE_DESCRIPTION"),
                new UMB_ConfigurationParm(new UInt16(0x003C), UMB_ConfigDataType.CFG_U8, 1, false, "LED_STATUS"),
                new UMB_ConfigurationParm(new UInt16(0x003D), UMB_ConfigDataType.CFG_U8, 1, false, "BT_CONFIGURED"),
                new UMB_ConfigurationParm(new UInt16(0x0040), UMB_ConfigDataType.CFG_STR, 20, true, "BT_PEER_NAME"),
                new UMB_ConfigurationParm(new UInt16(0x0054), UMB_ConfigDataType.CFG_STR, 17, true, "BT_PEER_ADDR"));
    }

    public BluetoothStationDeviceStatus_CHSIM getDeviceStatus()
    {
        return mDeviceStatus;
    }

    /**
     * Reads versions, project id, configuration and status.
     */
    @Override
    public boolean init()
    {
        // Short-circuits: the status is read only when versions and configuration succeeded, and a
        // failed status read fails the whole init, so the connect attempt reports -1.
        return super.init() && mDeviceStatus.refresh();
    }

    @Override
    protected void readVersions(ByteBuffer data)
    {
        super.readVersions(data);
        // Bytes 3 and 4 read as a short in the buffer's byte order and masked, so values above
        // 0x7FFF stay positive; for example, a short of -1 becomes 65535.
        ProjectID = data.getShort(3) & 0xFFFF;
    }
}
