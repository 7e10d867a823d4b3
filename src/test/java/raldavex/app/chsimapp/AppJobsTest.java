/*
 * Drives the app end to end under Robolectric against a CHSimDevice that AndroidHost bonds, and
 * checks both the screens and the device's own fields. Each device test calls start to seed
 * preferences and open the main activity, then connect to pick the bonded device and wait for the
 * measure view. Edits go through type, drag and press, which all end in write, so a test resumes
 * only after the cloud-value progress indicator hides. Tests read mDevice fields such as
 * cloudHeight, backlight, eeprom and swVersion to see what was written, and set deviceStatus and
 * measureStatus to change what the device reports. The last tests query the measurement database
 * directly through mDatabase.
 */
package raldavex.app.chsimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raldavex.app.chsimapp.util.CloudPreset;
import raldavex.device.BluetoothService;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.measure.MeasChannelID;
import raldavex.measure.MeasStation;
import raldavex.measure.MeasValue;
import raldavex.measure.MeasValueMeta;
import raldavex.measure.MeasValueSet;
import raldavex.measure.ServiceDataCollector;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.stubs.AndroidHost;
import raldavex.stubs.CHSimDevice;
import raldavex.utils.RaldavexProgressDialog;
import raldavex.utils.fwupdate.FirmwareFileInformation;
import raldavex.utils.fwupdate.ServiceFirmwareDownload;

/**
 * The app's jobs, each through its activities, fragments, services and the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
    /**
     * Filled in launch order, so after start index 0 is the main activity; the firmware test
     * relies on that when it restarts it.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /**
     * Set by start; stays null in tests that never call start, such as the garbage collection
     * test.
     */
    private CHSimDevice mDevice;
    private ActivityCHSimApp mMain;

    /**
     * Runs after every test: every activity opened through launch goes through pause, stop and
     * destroy before AndroidHost.tearDown runs.
     */
    @After
    public void tearDown()
    {
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        AndroidHost.tearDown();
    }

    private <T extends Activity> T launch(Class<T> activityClass)
    {
        // setup() takes the activity through create, start, resume and visible; the controller is
        // kept so tearDown can end it.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        mControllers.add(controller);
        // Lets posted work run, so callers get an activity that has handled its first messages.
        AndroidHost.idle();
        return controller.get();
    }

    /** Bonds the stand-in device (answering when started) and opens the main screen. */
    private void start(boolean startDevice, boolean expertMode, boolean imperialUnits) throws Exception
    {
        // With startDevice false the device does not answer until the test calls mDevice.start(),
        // which lets a test watch the connect progress dialog.
        mDevice = AndroidHost.setUp(startDevice);
        AndroidHost.useStandInFirmware();
        // commit() writes synchronously, so both preferences are stored before the main activity
        // is created in the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_expert_mode", expertMode).putBoolean("pref_use_imperial_units", imperialUnits).commit();
        mMain = launch(ActivityCHSimApp.class);
    }

    /** Connects the bonded device from the device screen, as a user does. */
    private ActivityDevice clickBondedDevice()
    {
        ActivityDevice screen = launch(ActivityDevice.class);
        // Item 0 is the bonded device; clicking it is what starts the connection.
        shadowOf((ListView) screen.findViewById(R.id.device_list)).performItemClick(0);
        return screen;
    }

    private ActivityDevice connect()
    {
        ActivityDevice screen = clickBondedDevice();
        // The measure scroll view turns VISIBLE only once the connection is up; before that
        // msg_no_device is shown instead.
        AndroidHost.waitFor(() -> mMain.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return screen;
    }

    private String text(int id)
    {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private int statusLed()
    {
        // The status LED is the action bar's custom ImageView; comparing the resource id its
        // drawable came from tells gray, green, yellow and red apart.
        return shadowOf(((ImageView) mMain.getSupportActionBar().getCustomView()).getDrawable()).getCreatedFromResId();
    }

    /** Runs an edit that writes to the device and waits until the value is read back. */
    private void write(Runnable edit)
    {
        edit.run();
        // Because of this wait, callers can check mDevice and the value fields right after type,
        // drag or press without racing the device round trip.
        AndroidHost.waitFor(() -> mMain.findViewById(R.id.set_cloudval_progress).getVisibility() == View.INVISIBLE);
    }

    /** Counts the local broadcasts of that action. */
    private void countBroadcasts(String action, int[] count)
    {
        // Registered on the main activity's local broadcast manager and never unregistered here;
        // the one-element array lets the anonymous receiver raise a count the test can read.
        LocalBroadcastManager.getInstance(mMain).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter(action));
    }

    private void type(int id, String value)
    {
        EditText field = mMain.findViewById(id);
        write(() -> {
            field.setText(value);
            // IME_ACTION_DONE hands the text to the field's editor action handling, as pressing
            // Done on the keyboard does.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        });
    }

    private void drag(int id, int progress)
    {
        SeekBar bar = mMain.findViewById(id);
        // The shadow exposes the registered listener so the test can send a user drag (fromUser
        // true) followed by the end of touch tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        write(() -> {
            listener.onProgressChanged(bar, progress, true);
            listener.onStopTrackingTouch(bar);
        });
    }

    private void press(int id)
    {
        View button = mMain.findViewById(id);
        write(() -> {
            // The button is marked pressed before the click, as a real touch would do.
            button.setPressed(true);
            button.performClick();
        });
    }

    // ------------------------------------------------------------ start

    @Test
    public void startShowsNoDeviceAndGreyStatusLed() throws Exception
    {
        // The device answers but nothing is connected yet, so the no-device message shows, the
        // values stay hidden and the LED is gray.
        start(true, false, false);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.msg_no_device).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.scrollView).getVisibility());
        assertEquals(R.drawable.jog_tab_target_gray, statusLed());
    }

    // ------------------------------------------------------------ connect

    @Test
    public void connectingShowsProgressThenTheDeviceValues() throws Exception
    {
        // The device does not answer yet, so the connection waits and its progress dialog, whose
        // message names the device, can be checked first.
        start(false, true, false);
        clickBondedDevice();
        AndroidHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag("RaldavexProgressDialog") != null);
        RaldavexProgressDialog progress = (RaldavexProgressDialog) mMain.getSupportFragmentManager().findFragmentByTag("RaldavexProgressDialog");
        assertTrue(progress.getMessage().toString().contains(AndroidHost.DEVICE_NAME));

        // Once the device answers, the connection finishes, the dialog goes away and the device's
        // default height and thickness (3000 and 1000) are shown.
        mDevice.start();
        AndroidHost.waitFor(() -> mMain.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertNull(mMain.getSupportFragmentManager().findFragmentByTag("RaldavexProgressDialog"));
        assertEquals("3000", text(R.id.cloud_height_value));
        assertEquals("1000", text(R.id.cloud_thickness_value));
        assertEquals(R.drawable.jog_tab_target_green, statusLed());
    }

    @Test
    public void secondFailedInitInARowShowsDeviceNotReady() throws Exception
    {
        // The device is never started, so the first attempt shows progress and then gives up
        // without a toast; only a second failed attempt in a row shows msg_device_not_ready.
        start(false, false, false);
        ActivityDevice screen = clickBondedDevice();
        AndroidHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag("RaldavexProgressDialog") != null);
        AndroidHost.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag("RaldavexProgressDialog") == null);
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf((ListView) screen.findViewById(R.id.device_list)).performItemClick(0);
        AndroidHost.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(mMain.getString(R.string.msg_device_not_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mMain.findViewById(R.id.scrollView).getVisibility());
    }

    // ------------------------------------------------------------ measure screen

    @Test
    public void measureScreenReadsPresetsAndPolledValues() throws Exception
    {
        // Expert mode is on; four presets are offered and the one matching the device's values
        // (Cloud 2) is selected.
        start(true, true, false);
        connect();
        Spinner presets = mMain.findViewById(R.id.cloud_setting_presets);
        assertEquals(4, presets.getCount());
        assertEquals(mMain.getString(R.string.cloud_preset_cloud_2), ((CloudPreset) presets.getSelectedItem()).Name);
        // Laser density is shown in braces, the format of the value's getString.
        assertEquals("{85}", text(R.id.measure_laser_density));
        // Temperature arrives from polling rather than the first read, so it is awaited before
        // pulse frequency and temperature are checked.
        AndroidHost.waitFor(() -> text(R.id.temperature_value).length() > 0);
        assertEquals("40.00", text(R.id.pulse_frequency_value));
        assertEquals("23.50", text(R.id.temperature_value));
    }

    @Test
    public void project2003GetsTheEightKilometrePresetsInFeet() throws Exception
    {
        // Imperial units are on and project 2003 is set before connecting; that project gets six
        // presets, and 500 m shows as 1640 ft (500 / 0.3048 ≈ 1640.4).
        start(true, true, true);
        mDevice.projectID = 2003;
        mDevice.cloudHeight = 500;
        mDevice.cloudThickness = 100;
        Arrays.fill(mDevice.backlight, true);
        connect();
        Spinner presets = mMain.findViewById(R.id.cloud_setting_presets);
        assertEquals(6, presets.getCount());
        assertEquals("1575 – 1675ft", ((CloudPreset) presets.getSelectedItem()).CloudHeightDesc);
        assertEquals("1640", text(R.id.cloud_height_value));
        assertEquals(mMain.getString(R.string.measure_cloud_unit_feet), text(R.id.cloud_height_unit));
    }

    // ------------------------------------------------------------ cloud height and thickness

    @Test
    public void heightAndThicknessAreWrittenAndReadBack() throws Exception
    {
        start(true, true, false);
        connect();
        // One step up from 3000 adds 25 m.
        press(R.id.inc_cloud_height);
        assertEquals(3025, mDevice.cloudHeight);
        assertEquals("3025", text(R.id.cloud_height_value));

        // A typed thickness matches no preset, so the spinner switches to the manual entry.
        type(R.id.cloud_thickness_value, "1200");
        assertEquals(1200, mDevice.cloudThickness);
        assertEquals(mMain.getString(R.string.cloud_preset_manual), ((CloudPreset) ((Spinner) mMain.findViewById(R.id.cloud_setting_presets)).getSelectedItem()).Name);

        // With thickness 1200, a drag to 4990 gives 6190 m in total, which falls under 100 m
        // steps, so the height is rounded down to 4900.
        drag(R.id.set_cloud_height, 4990);
        assertEquals(4900, mDevice.cloudHeight);
        assertEquals("4900", text(R.id.cloud_height_value));
    }

    @Test
    public void heightRulesStepsCapAndFloor() throws Exception
    {
        start(true, true, false);
        connect();
        // Thickness is still 1000, so height plus thickness decides the step: 5550 gives 6550 m
        // and is rounded down to 5500, while 3030 gives 4030 m and becomes 3025.
        type(R.id.cloud_height_value, "5550");   // 6550 m together: 100 m steps
        assertEquals(5500, mDevice.cloudHeight);
        type(R.id.cloud_height_value, "3030");   // 4030 m together: 25 m steps
        assertEquals(3025, mDevice.cloudHeight);
        // With thickness 1000 the height is capped at 15000 − 1000 = 14000.
        drag(R.id.set_cloud_height, 15000);      // height and thickness stay within 15000 m
        assertEquals(14000, mDevice.cloudHeight);
        type(R.id.cloud_height_value, "100");
        press(R.id.dec_cloud_height);            // 75 m is below the 100 m floor
        assertEquals(100, mDevice.cloudHeight);
        assertEquals("100", text(R.id.cloud_height_value));
    }

    @Test
    public void thicknessRulesInFeet() throws Exception
    {
        start(true, true, true);
        connect();
        // In feet: 1000 ft is 304.8 m, stored as 300 m and shown back as 984 ft (300 / 0.3048 ≈
        // 984.3).
        type(R.id.cloud_thickness_value, "1000");   // 304 m, rounded down to 300 m
        assertEquals(300, mDevice.cloudThickness);
        assertEquals("984", text(R.id.cloud_thickness_value));
        // Height is 3000 m, so thickness is capped at 15000 − 3000 = 12000; typing 0 is raised to
        // the 100 m floor.
        drag(R.id.set_cloud_thickness, 15000);
        assertEquals(12000, mDevice.cloudThickness);
        type(R.id.cloud_thickness_value, "0");
        assertEquals(100, mDevice.cloudThickness);
    }

    // ------------------------------------------------------------ LEDs, presets, save, modes

    @Test
    public void backlightPresetSaveAndModesReachTheDevice() throws Exception
    {
        // Project 2003 is set before connecting; pressing LED 2 sets only backlight[1].
        start(true, true, false);
        mDevice.projectID = 2003;
        connect();
        press(R.id.set_backlight_led2);
        assertTrue(mDevice.backlight[1]);
        assertFalse(mDevice.backlight[0]);

        Spinner presets = mMain.findViewById(R.id.cloud_setting_presets);
        // write waits only for the cloud values, so the LED writes for this preset (Cloud 3, all
        // LEDs) are awaited separately.
        write(() -> presets.setSelection(3));   // Cloud 3: 1500 m, 500 m, all LEDs
        AndroidHost.waitFor(() -> mDevice.backlight[0] && mDevice.backlight[2]);
        assertEquals(1500, mDevice.cloudHeight);
        assertEquals(500, mDevice.cloudThickness);
        assertTrue(((CheckBox) mMain.findViewById(R.id.set_backlight_led1)).isChecked());

        // Saving copies the current height and thickness into the device's saved values.
        press(R.id.save_sensor);
        assertEquals(1500, mDevice.savedHeight);
        assertEquals(500, mDevice.savedThickness);

        // Each press toggles its mode on the device; the second press on test mode turns it off
        // again, while free run stays on.
        press(R.id.testMode_check);
        assertTrue(mDevice.testMode);
        press(R.id.freerunMode_check);
        assertTrue(mDevice.freeRun);
        press(R.id.testMode_check);
        assertFalse(mDevice.testMode);
    }

    // ------------------------------------------------------------ status LED

    @Test
    public void statusLedFollowsTheDeviceStatusAndTapShowsIt() throws Exception
    {
        start(true, false, false);
        connect();
        // Expert mode is off, so the height slider is not shown.
        assertFalse(mMain.findViewById(R.id.set_cloud_height).isShown());
        assertEquals(R.drawable.jog_tab_target_green, statusLed());
        // deviceStatus 8 with measureStatus 5 turns the LED yellow; the toast from tapping it
        // names both states.
        mDevice.deviceStatus = 8;
        mDevice.measureStatus = 5;
        AndroidHost.waitFor(() -> statusLed() == R.drawable.jog_tab_target_yellow);

        mMain.getSupportActionBar().getCustomView().performClick();
        AndroidHost.idle();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.contains("Device status: " + mMain.getString(R.string.status_device_warning)));
        assertTrue(toast, toast.contains("Measure status: " + mMain.getString(R.string.status_error, 5)));

        // Clearing only deviceStatus while measureStatus stays 5 turns the LED red; clearing both
        // brings back green.
        mDevice.deviceStatus = 0;
        AndroidHost.waitFor(() -> statusLed() == R.drawable.jog_tab_target_red);
        mDevice.measureStatus = 0;
        AndroidHost.waitFor(() -> statusLed() == R.drawable.jog_tab_target_green);
    }

    // ------------------------------------------------------------ app settings

    @Test
    public void settingsMenuOpensTheAppPreferences() throws Exception
    {
        start(true, false, false);
        // The menu click only records the intent to start ActivityPreferences, so the test opens
        // that screen itself next.
        shadowOf(mMain).clickMenuItem(R.id.action_settings);
        assertEquals(ActivityPreferences.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        ActivityPreferences settings = launch(ActivityPreferences.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The station id preference holds "1" by default.
        assertEquals("1", ((EditTextPreference) fragment.findPreference("pref_devcon_station_id")).getText());
        assertNotNull(fragment.findPreference("pref_devcon_address"));
        assertNotNull(fragment.findPreference("pref_fwupdate_enabled"));
        assertNotNull(fragment.findPreference("pref_fwupdate_url"));
        assertNotNull(fragment.findPreference("pref_expert_mode"));
        // A click on the imperial units switch stores true in the default shared preferences.
        fragment.findPreference("pref_use_imperial_units").performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_use_imperial_units", false));
    }

    // ------------------------------------------------------------ device screen

    private PreferenceFragmentCompat deviceDetails(ActivityDevice screen)
    {
        // The device settings fragment appears some time after the device screen is shown, so it
        // is awaited before use.
        AndroidHost.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.preferencescontainer_device_settings) != null);
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.preferencescontainer_device_settings);
    }

    /**
     * Clicks the positive button of the latest AlertDialog, then idles so the confirmed action
     * runs.
     */
    private void confirmLatestDialog()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
    }

    @Test
    public void deviceScreenShowsAndWritesTheDeviceSettings() throws Exception
    {
        // The summaries show the device's name, software and hardware versions and Bluetooth peer
        // address as read on connect.
        start(true, false, false);
        PreferenceFragmentCompat details = deviceDetails(connect());
        assertEquals("CHSIM 1", details.findPreference("pref_devset_name").getSummary());
        assertEquals("1.0", details.findPreference("pref_devset_swversion").getSummary());
        assertEquals("1.2", details.findPreference("pref_devset_hwversion").getSummary());
        assertEquals("00:11:22:33:44:55", details.findPreference("pref_devset_bt_peer_addr").getSummary());

        TwoStatePreference led = details.findPreference("pref_devset_config_ledctrl");
        assertTrue(led.isChecked());
        // The LED preference starts checked; unchecking it writes 0 to eeprom[0x3C].
        led.performClick();
        assertEquals(0, mDevice.eeprom[0x3C]);

        ((EditTextPreference) details.findPreference("pref_devset_description")).setText("Roof test");
        // Setting the description preference writes it to the 40 bytes the device holds at 0x14.
        assertEquals("Roof test", mDevice.getString(0x14, 40));

        // Bluetooth pairing reset asks for confirmation first; only after confirming does
        // eeprom[0x3D] become 0.
        details.findPreference("pref_devset_bt_pairing").performClick();
        confirmLatestDialog();
        assertEquals(0, mDevice.eeprom[0x3D]);
    }

    @Test
    public void factoryResetRestoresTheDefaults() throws Exception
    {
        // The description and the LED setting are changed first, so the reset can be seen to undo
        // both.
        start(true, false, false);
        ActivityDevice screen = connect();
        PreferenceFragmentCompat details = deviceDetails(screen);
        ((EditTextPreference) details.findPreference("pref_devset_description")).setText("Roof test");
        ((TwoStatePreference) details.findPreference("pref_devset_config_ledctrl")).performClick();
        assertEquals("Roof test", mDevice.getString(0x14, 40));

        // After confirming, the description and eeprom[0x3C] are back at their defaults and the
        // device screen closes.
        details.findPreference("pref_devset_reset_factory").performClick();
        confirmLatestDialog();
        assertEquals(CHSimDevice.DEFAULT_DESCRIPTION, mDevice.getString(0x14, 40));
        assertEquals(1, mDevice.eeprom[0x3C]);
        assertTrue(screen.isFinishing());
    }

    // ------------------------------------------------------------ exit

    @Test
    public void backTwiceDisconnectsAndCloses() throws Exception
    {
        // The first back press only shows the press-again toast and keeps the activity open.
        start(true, false, false);
        connect();
        mMain.onBackPressed();
        assertEquals(mMain.getString(R.string.msg_press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(mMain.isFinishing());

        // After 2100 ms the toast has gone, so the next press counts as a first press again and
        // only shows the toast.
        shadowOf(mMain.getMainLooper()).idleFor(Duration.ofMillis(2100));   // the toast is gone
        mMain.onBackPressed();
        assertFalse(mMain.isFinishing());

        // A press while the toast is still up disconnects and finishes: the no-device message
        // returns and the LED goes gray.
        mMain.onBackPressed();
        AndroidHost.idle();
        assertTrue(mMain.isFinishing());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.msg_no_device).getVisibility());
        assertEquals(R.drawable.jog_tab_target_gray, statusLed());
    }

    // ------------------------------------------------------------ firmware

    private Fragment dialog(String tag)
    {
        return mMain.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Sends a firmware as the download service does, acknowledges its info and checks that no update starts. */
    private void offerWithoutUpdate(int deviceClass, int version)
    {
        Intent available = new Intent(ServiceFirmwareDownload.INTENT_FW_AVAILABLE);
        // The file info names the given class and version, so each call can offer the device
        // another combination.
        available.putExtra(ServiceFirmwareDownload.EXTRA_FW_FILEINFO, new FirmwareFileInformation(deviceClass, version, "stubs/firmware/chsim_v11.bin", ""));
        LocalBroadcastManager.getInstance(mMain).sendBroadcast(available);
        AndroidHost.waitFor(() -> dialog("dialog_fw_available") != null);
        confirmLatestDialog();
        AndroidHost.waitFor(() -> dialog("dialog_fw_available") == null);
        assertNull(dialog("dialog_fw_update"));
    }

    @Test
    public void firmwareUpdateBringsTheDeviceToTheListedVersionOnce() throws Exception
    {
        // The broadcast count is registered before connecting so that the first check is counted
        // too.
        start(true, false, false);
        int[] broadcasts = {0};
        countBroadcasts(ServiceFirmwareDownload.INTENT_FW_AVAILABLE, broadcasts);
        connect();
        // Runs the services started so far, including the firmware download check that offers
        // version 11.
        AndroidHost.runStartedServices();
        AndroidHost.waitFor(() -> dialog("dialog_fw_available") != null);
        confirmLatestDialog();
        // Confirming the offer opens the update dialog; its closing marks the end of the transfer,
        // after which the device reports version 11.
        AndroidHost.waitFor(() -> dialog("dialog_fw_update") != null);
        AndroidHost.waitFor(() -> dialog("dialog_fw_update") == null);
        assertEquals(11, mDevice.swVersion);
        assertEquals(mMain.getString(R.string.fwupdate_done), ShadowToast.getTextOfLatestToast());

        // Restarting the main activity runs the check again; the second broadcast arrives, but the
        // device already has version 11, so no dialog opens.
        mControllers.get(0).pause().stop().start().resume();   // the next start checks again
        AndroidHost.runStartedServices();
        AndroidHost.waitFor(() -> broadcasts[0] == 2);
        assertNull(dialog("dialog_fw_available"));
        assertNull(dialog("dialog_fw_update"));
    }

    @Test
    public void noUpdateWhenDisabledOrSameVersionOrOtherDeviceClass() throws Exception
    {
        start(true, false, false);
        // Updates are off while connecting, so even class 12 version 11 gives only the info
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putBoolean("pref_fwupdate_enabled", false).commit();
        connect();
        offerWithoutUpdate(12, 11);
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putBoolean("pref_fwupdate_enabled", true).commit();
        // After updates are turned back on, version 10 (the device's own) and class 13 (another
        // device class) are both declined, and the device stays at 10.
        AndroidHost.idle();
        offerWithoutUpdate(12, 10);
        offerWithoutUpdate(13, 11);
        assertEquals(10, mDevice.swVersion);
    }

    @Test
    public void unreadableFirmwareListSendsNothing() throws Exception
    {
        start(true, false, false);
        int[] broadcasts = {0};
        countBroadcasts(ServiceFirmwareDownload.INTENT_FW_AVAILABLE, broadcasts);
        // The firmware list URL points to a directory that cannot be read.
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putString("pref_fwupdate_url", "file:/nonexistent/firmware/").commit();
        AndroidHost.runStartedServices();
        // The sleep gives the download check time to finish or fail before the broadcast count is
        // read.
        Thread.sleep(500);
        AndroidHost.idle();
        assertEquals(0, broadcasts[0]);
    }

    // ------------------------------------------------------------ data collection

    private final DBMeasurement mDatabase = new DBMeasurement(RuntimeEnvironment.getApplication());

    /**
     * Lists each channel that has at least one stored value row with an id above the given one, in
     * ascending order.
     */
    private List<Integer> channelsStoredAfter(long id)
    {
        List<Integer> channels = new ArrayList<>();
        try (Cursor c = mDatabase.getReadableDatabase().rawQuery("SELECT DISTINCT channel FROM meas_value WHERE id > ? ORDER BY channel",
                new String[] {String.valueOf(id)})) {
            while (c.moveToNext()) channels.add(c.getInt(0));
        }
        return channels;
    }

    private long lastValueId()
    {
        // IFNULL makes an empty table give 0, so tests can compare ids before any row exists.
        return DatabaseUtils.longForQuery(mDatabase.getReadableDatabase(), "SELECT IFNULL(MAX(id), 0) FROM meas_value", null);
    }

    @Test
    public void collectionStoresTheDeviceChannelsAndRestartsOnANewChannelList() throws Exception
    {
        start(true, false, false);
        int[] broadcasts = {0};
        countBroadcasts(ServiceDataCollector.INTENT_DATACOLLECTOR_NEW_DATA, broadcasts);
        connect();
        AndroidHost.waitFor(() -> broadcasts[0] > 0);
        // The first collection round stores exactly these eight channels read from the device.
        assertEquals(Arrays.asList(610, 615, 701, 702, 703, 4021, 10300, 20101), channelsStoredAfter(0));

        // Setting a new channel list for station 1 at 0xC001 restarts the collection with only 610
        // and 4021.
        mDatabase.setMeasChannels(1, 0xC001, new int[] {610, 4021});
        AndroidHost.idle();
        long before = lastValueId();
        // The test waits for more than four new rows and checks only rows past before + 2, so the
        // first two new rows may belong to the earlier list.
        AndroidHost.waitFor(() -> lastValueId() > before + 4);
        assertEquals(Arrays.asList(610, 4021), channelsStoredAfter(before + 2));
    }

    @Test
    public void collectionGoesOnAfterAQueryThrows() throws Exception
    {
        start(true, false, false);
        connect();
        BluetoothService service = AndroidHost.service(BluetoothService.class);
        AtomicBoolean thrown = new AtomicBoolean();
        // Starts collection with a query interface that throws on its first call only; getAndSet
        // makes that true even if queries come from more than one thread. Later calls pass through
        // to the Bluetooth service, and cloud sending is off.
        AndroidHost.service(ServiceDataCollector.class).StartCollection(new ServiceDataCollector.DataCollector_QueryInterface() {
            @Override
            public UMB_Response DataCollector_UMBQuery(UMB_Request request) {
                if (!thrown.getAndSet(true))
                    throw new IllegalStateException("value parsing failed");
                return service.DataCollector_UMBQuery(request);
            }

            @Override
            public int DataCollector_GetQueryInterval(int deviceAddr) {
                return service.DataCollector_GetQueryInterval(deviceAddr);
            }

            @Override
            public int DataCollector_GetTransmitInterval() {
                return service.DataCollector_GetTransmitInterval();
            }

            @Override
            public boolean DataCollector_isCloudServiceEnabled() {
                return false;
            }
        }, new MeasStation(1), mDatabase, BluetoothService.UMB_STATION_ADDR);
        AndroidHost.waitFor(thrown::get);
        long before = lastValueId();
        // The restart after the throw must still store new rows, which shows that collection went
        // on.
        mDatabase.setMeasChannels(1, 0xC001, new int[] {610});   // restarts the collection
        AndroidHost.waitFor(() -> lastValueId() > before);
    }

    @Test
    public void collectionQueriesNothingWhileSuspendedOrDestroyed() throws Exception
    {
        start(true, false, false);
        connect();
        AndroidHost.waitFor(() -> lastValueId() > 0);
        ServiceDataCollector collector = AndroidHost.service(ServiceDataCollector.class);
        // The 300 ms sleep lets a query already running finish before the baseline is taken; no
        // row may be added in the next 1.5 s.
        collector.SuspendCollection(true);
        Thread.sleep(300);
        long suspendedAt = lastValueId();
        Thread.sleep(1500);
        assertEquals(suspendedAt, lastValueId());
        collector.SuspendCollection(false);
        AndroidHost.waitFor(() -> lastValueId() > suspendedAt);

        // Destroying the collector service must stop storing as well, checked the same way as the
        // suspension.
        AndroidHost.destroyService(ServiceDataCollector.class);
        Thread.sleep(300);
        long destroyedAt = lastValueId();
        Thread.sleep(1500);
        assertEquals(destroyedAt, lastValueId());
    }

    @Test
    public void garbageCollectionTrimsTheValuesTable()
    {
        // One value set of 100 values, channels 0 to 99, with an empty channel map and meta data.
        HashMap<MeasChannelID, MeasChannel> channels = new HashMap<>();
        MeasValueSet set = new MeasValueSet(channels, BluetoothService.UMB_STATION_ADDR);
        for (int channel = 0; channel < 100; channel++) {
            set.putValues(new MeasValue(channel, 0, 1, 0xC001, channel));
        }
        set.updateMeta(new MeasValueMeta(new Date(), 0, 0, 0, 0, 0, 0, false, true));
        // Only this first set is stored with the flag set to true; sets are then added with it
        // false until gcCheck reports that a trim is due.
        mDatabase.addValueSet(set, true);
        while (!mDatabase.gcCheck()) {
            mDatabase.addValueSet(set, false);
        }
        // This call spares the marked rows, so more than GC_KEEP_VALUES + 99 rows remain; the call
        // with true trims to exactly GC_KEEP_VALUES, after which gcCheck is false again.
        mDatabase.gcMeasValues(false, true);   // keeps the rows marked for storing
        assertTrue(mDatabase.getMeasValueCount() > DBMeasurement.GC_KEEP_VALUES + 99);
        mDatabase.gcMeasValues(true, true);
        assertEquals(DBMeasurement.GC_KEEP_VALUES, mDatabase.getMeasValueCount());
        assertFalse(mDatabase.gcCheck());
    }
}
