package raldavex.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit that would leave a number outside min..max in the field; text that is no number
 * (such as the "---" of an empty screen) passes.
 */
public class InputFilterMinMax implements InputFilter
{
    private final int mMin;
    private final int mMax;

    public InputFilterMinMax(String min, String max)
    {
        mMin = Integer.parseInt(min);
        mMax = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // The field text as it would be after the edit: "12" with a 3 typed at the end gives
        // "123".
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            // Null keeps the edit; an empty string drops it.
            return (value >= mMin && value <= mMax) ? null : "";
        } catch (NumberFormatException e) {
            // Clearing the field passes too, since empty text is no number.
            return null;
        }
    }
}
