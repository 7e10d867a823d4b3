package raldavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import raldavex.app.chsimapp.ActivityCHSimApp;
import raldavex.app.chsimapp.ActivityDevice;
import raldavex.app.chsimapp.R;

/**
 * STAND-IN start under Robolectric, the host here: does Android's part (AndroidHost), launches
 * ActivityCHSimApp, then connects the stand-in device from the device screen as a user would, and
 * runs the firmware check that the main screen starts against the stand-in list in stubs/firmware.
 * Each screen is written to target/ as a PNG and its texts are printed. Expert mode is switched on.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws IOException
    {
        CHSimDevice device = AndroidHost.setUp(true);
        // Expert mode shows every control. (Without it, Robolectric's Spinner.setSelection, which calls
        // its listener at once, applies the first preset when the device connects.)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_expert_mode", true).commit();
        AndroidHost.useStandInFirmware();
        Activity main = Robolectric.buildActivity(ActivityCHSimApp.class).setup().get();
        AndroidHost.idle();
        show(main, "start");

        ActivityDevice deviceScreen = Robolectric.buildActivity(ActivityDevice.class).setup().get();
        AndroidHost.idle();
        ListView devices = deviceScreen.findViewById(R.id.device_list);
        shadowOf(devices).performItemClick(0);
        AndroidHost.waitFor(() -> main.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        AndroidHost.waitFor(() -> ((TextView) main.findViewById(R.id.temperature_value)).length() > 0);
        show(deviceScreen, "device");
        show(main, "connected");

        // the firmware check that the main screen started: info, then the update of the device
        AndroidHost.runStartedServices();
        AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        show(ShadowDialog.getLatestDialog(), "firmware");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.waitFor(() -> device.swVersion == 11 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        System.out.println("firmware: device runs version " + device.swVersion);
        System.out.println("device: cloud height " + device.cloudHeight + " m, thickness " + device.cloudThickness + " m");
    }

    private static void show(Activity activity, String name) throws IOException
    {
        show(activity.getWindow(), activity.getClass().getSimpleName(), name);
    }

    private static void show(Dialog dialog, String name) throws IOException
    {
        show(dialog.getWindow(), "dialog", name);
    }

    private static void show(Window window, String title, String name) throws IOException
    {
        View root = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + title + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
