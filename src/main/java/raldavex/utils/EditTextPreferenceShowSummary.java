package raldavex.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * An EditTextPreference that shows its text as its summary.
 */
public class EditTextPreferenceShowSummary extends EditTextPreference
{
    /**
     * Only the XML constructor exists, so this is for preference layouts.
     */
    public EditTextPreferenceShowSummary(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSummaryProvider(SimpleSummaryProvider.getInstance());
    }
}
