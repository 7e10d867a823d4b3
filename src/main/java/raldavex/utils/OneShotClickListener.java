package raldavex.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on only when the last one it passed is at least the given time ago.
 */
public abstract class OneShotClickListener implements View.OnClickListener
{
    private final long mMinIntervalMs;
    private long mLastClickMs = -1;

    public OneShotClickListener(long minIntervalMs)
    {
        mMinIntervalMs = minIntervalMs;
    }

    public abstract void onClicked(View v);

    @Override
    public final void onClick(View v)
    {
        long now = SystemClock.elapsedRealtime();
        // Dropped clicks don't restart the wait: with 1000 ms, clicks at 0, 600 and 1000 pass the
        // first and the last.
        if (mLastClickMs < 0 || now - mLastClickMs >= mMinIntervalMs) {
            mLastClickMs = now;
            onClicked(v);
        }
    }
}
