package raldavex.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;

import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * A device's versions and its configuration entries, which live in the device's EEPROM.
 */
public class BluetoothStationDeviceConfig
{
    public String DeviceName = "";
    public int SWVersion;
    public int HWVersion;
    public int BLVersion;

    private final BluetoothStationDevice mDevice;
    /**
     * Keeps constructor order, so entries are read from the device in that order. A repeated name
     * keeps only the last entry.
     */
    private final LinkedHashMap<String, UMB_ConfigurationParm> mEntries = new LinkedHashMap<>();

    BluetoothStationDeviceConfig(BluetoothStationDevice device, UMB_ConfigurationParm... entries)
    {
        mDevice = device;
        for (UMB_ConfigurationParm entry : entries) {
            mEntries.put(entry.Name, entry);
        }
    }

    boolean readFromDevice()
    {
        // Stops at the first unanswered read. Entries read before it keep their new values.
        for (UMB_ConfigurationParm entry : mEntries.values()) {
            UMB_Response response = mDevice.query(UMB_Request.Gen_ReadEEPROM(mDevice.UMBDeviceAddr, mDevice.BTStation.UMBStationAddr,
                    entry.Address, entry.getDataSize()));
            if (response == null)
                return false;
            ByteBuffer data = response.getData();
            byte[] value = new byte[entry.getDataSize()];
            ((ByteBuffer) data.position(3)).get(value);
            entry.setDataValue(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
        }
        UMB_ConfigurationParm name = mEntries.get("DEVICE_NAME");
        // Without a DEVICE_NAME entry, DeviceName keeps its previous value, initially empty.
        if (name != null)
            DeviceName = name.getValueString();
        return true;
    }

    /**
     * The entry's value as text; null for an unknown name.
     */
    public String getConfigValue(String name)
    {
        UMB_ConfigurationParm entry = mEntries.get(name);
        return (entry != null) ? entry.getValueString() : null;
    }

    /**
     * Sets the entry and writes it to the device, unchanged values only when forced; false when
     * the value does not fit the entry or the write fails.
     */
    public boolean setConfigValue(String name, String value, boolean force)
    {
        UMB_ConfigurationParm entry = mEntries.get(name);
        if (entry == null || entry.ReadOnly)
            return false;
        // An unchanged value is not written unless forced, and still counts as success.
        if (!force && value.equals(entry.getValueString()))
            return true;
        if (!entry.setValueString(value))
            return false;
        byte[] data = new byte[entry.getDataSize()];
        ((ByteBuffer) entry.getDataValue().duplicate().rewind()).get(data);
        return mDevice.query(UMB_Request.Gen_WriteEEPROM(mDevice.UMBDeviceAddr, mDevice.BTStation.UMBStationAddr, entry.Address, data)) != null;
    }
}
