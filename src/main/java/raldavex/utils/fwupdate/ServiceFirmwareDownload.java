/*
 * Each start takes the base URL from the pref_fwupdate_url preference, or else from the intent
 * extra, and runs the check on a new thread. The check keeps the list entry with the highest
 * version for the cloud simulator class and downloads its file into files/firmware. It then
 * broadcasts the entry locally. A failure to read, parse or write is logged and ends that check
 * with no broadcast.
 */
package raldavex.utils.fwupdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;

/**
 * Looks up the newest firmware for the cloud simulator in the firmware list, downloads it into
 * the app's storage and broadcasts INTENT_FW_AVAILABLE with its FirmwareFileInformation. The list
 * has a line per firmware: device class;version;file name;notes (lines starting with # are
 * comments); the files lie beside the list.
 */
public class ServiceFirmwareDownload extends Service
{
    private static final String TAG = "ServiceFirmwareDownload";
    public static final String INTENT_FW_AVAILABLE = "raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE";
    public static final String EXTRA_FW_FILEINFO = "raldavex.utils.fwupdate.intent.extra.FW_FILEINFO";
    public static final String EXTRA_FW_DEFAULT_URL = "raldavex.utils.fwupdate.intent.extra.FW_DEFAULT_URL";
    public static final String EXTRA_FW_BASE_LIST_NAME = "raldavex.utils.fwupdate.intent.extra.FW_BASE_LIST_NAME";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // A stored preference wins, and the intent's default URL is used only when no
            // preference is set.
            String url = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_fwupdate_url", intent.getStringExtra(EXTRA_FW_DEFAULT_URL));
            String listName = intent.getStringExtra(EXTRA_FW_BASE_LIST_NAME);
            // A missing trailing slash is added, so a base ending in "fw" becomes "fw/" before the
            // list name and file names are appended.
            new Thread(() -> checkFirmware(url.endsWith("/") ? url : url + "/", listName)).start();
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted to redo the
        // check.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started only, never bound, so no binder is returned.
        return null;
    }

    void checkFirmware(String baseUrl, String listName)
    {
        try {
            String[] newest = null;
            try (BufferedReader list = new BufferedReader(new InputStreamReader(new URL(baseUrl + listName).openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = list.readLine()) != null; ) {
                    // The split limit of 4 keeps any semicolons inside the notes as part of the
                    // fourth field.
                    String[] entry = line.trim().split(";", 4);
                    // A device class that is not a number throws NumberFormatException, which is
                    // caught below and ends the whole check.
                    if (line.startsWith("#") || entry.length < 4 || Integer.parseInt(entry[0]) != BluetoothStationDevice_CHSIM.UMB_DEVICE_CLASS)
                        continue;
                    // The comparison is strict, so on equal versions the earlier line stays;
                    // versions 12, 15, 15 keep the first 15.
                    if (newest == null || Integer.parseInt(entry[1]) > Integer.parseInt(newest[1]))
                        newest = entry;
                }
            }
            if (newest == null)
                return;
            File file = new File(new File(getFilesDir(), "firmware"), newest[2]);
            // Creates the firmware directory when it is missing.
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(baseUrl + newest[2]).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; FileOutputStream replaces
                // any file of the same name.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            Intent available = new Intent(INTENT_FW_AVAILABLE);
            // Class and version are parsed again from the kept text, and the path points to the
            // downloaded copy.
            available.putExtra(EXTRA_FW_FILEINFO, new FirmwareFileInformation(Integer.parseInt(newest[0]), Integer.parseInt(newest[1]), file.getPath(), newest[3]));
            // LocalBroadcastManager delivers the intent only to receivers registered inside this
            // app.
            LocalBroadcastManager.getInstance(this).sendBroadcast(available);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "firmware check at " + baseUrl + " failed: " + e);
        }
    }
}
