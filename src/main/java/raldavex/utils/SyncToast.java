package raldavex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast on the main thread, whichever thread asks for it.
 */
public class SyncToast
{
    public static void showToast(Context context, CharSequence text, int duration)
    {
        // Posted even from the main thread, so the toast shows after the current work returns.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
}
