package raldavex.utils.fwupdate;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * A firmware found in the firmware list: for which device class, which version, its downloaded
 * file and its notes. Whether the user has seen it is stored per firmware.
 */
public class FirmwareFileInformation implements Serializable
{
    public final int UMBDeviceClass;
    public final int SWVersion;
    public final String FilePath;
    public final String Notes;

    public FirmwareFileInformation(int umbDeviceClass, int swVersion, String filePath, String notes)
    {
        UMBDeviceClass = umbDeviceClass;
        SWVersion = swVersion;
        FilePath = filePath;
        Notes = notes;
    }

    private String getAcknowledgeKey()
    {
        // One key per class and version, so a newer firmware starts unacknowledged: class 5,
        // version 12 gives fwupdate_acknowledged_5_12.
        return "fwupdate_acknowledged_" + UMBDeviceClass + "_" + SWVersion;
    }

    public boolean isAcknowledged(SharedPreferences preferences)
    {
        return preferences.getBoolean(getAcknowledgeKey(), false);
    }

    public void setAcknowledge(SharedPreferences preferences)
    {
        // apply writes the change in the background.
        preferences.edit().putBoolean(getAcknowledgeKey(), true).apply();
    }
}
