/*
 * Pairs a UMB address with the station it is reached through and the configuration entries it was
 * built with. query forwards requests to the station and turns invalid answers into null, so
 * callers test for one failure case only. init asks for the version bytes, stores them and then
 * reads each configuration entry from the device. Subclasses extend readVersions to take more
 * fields from the same answer.
 */
package raldavex.device;

import java.nio.ByteBuffer;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * A UMB device behind a Bluetooth station, with the configuration read from it.
 */
public class BluetoothStationDevice
{
    public final UMB_Address UMBDeviceAddr;
    public final int UMBDeviceClass;
    public final BluetoothStation BTStation;
    private final BluetoothStationDeviceConfig mConfig;

    public BluetoothStationDevice(BluetoothStation station, UMB_Address deviceAddr, UMB_ConfigurationParm... configEntries)
    {
        BTStation = station;
        UMBDeviceAddr = deviceAddr;
        // Taken from the address, so it always matches it.
        UMBDeviceClass = deviceAddr.DeviceClass;
        mConfig = new BluetoothStationDeviceConfig(this, configEntries);
    }

    public BluetoothStationDeviceConfig getDeviceConfig()
    {
        return mConfig;
    }

    public UMB_Response query(UMB_Request request)
    {
        UMB_Response response = BTStation.UMBQuery(request);
        // An answer that arrives but fails isValid is treated like no answer.
        return (response != null && response.isValid()) ? response : null;
    }

    /**
     * Reads the versions and the configuration from the device.
     */
    public boolean init()
    {
        UMB_Response versions = query(UMB_Request.Gen_VersionRequest(UMBDeviceAddr, BTStation.UMBStationAddr));
        if (versions == null)
            return false;
        readVersions(versions.getData());
        return mConfig.readFromDevice();
    }

    protected void readVersions(ByteBuffer data)
    {
        // Masking with 0xFF reads the bytes as unsigned, so 0x8A gives 138 rather than -118.
        mConfig.HWVersion = data.get(0) & 0xFF;
        mConfig.SWVersion = data.get(1) & 0xFF;
        mConfig.BLVersion = data.get(2) & 0xFF;
    }
}
