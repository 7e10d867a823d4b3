/*
 * Wraps a platform ProgressDialog in a dialog fragment. The message and indeterminate flag are set
 * first and only read when onCreateDialog builds the dialog.
 */
package raldavex.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A progress dialog as a dialog fragment.
 */
public class RaldavexProgressDialog extends DialogFragment
{
    private CharSequence mMessage;
    private boolean mIndeterminate;

    /**
     * Only stores the text, so calling this after the dialog is created does not change the dialog
     * already on screen.
     */
    public void setMessage(CharSequence message)
    {
        mMessage = message;
    }

    public void setIndeterminate(boolean indeterminate)
    {
        mIndeterminate = indeterminate;
    }

    public CharSequence getMessage()
    {
        return mMessage;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setMessage(mMessage);
        dialog.setIndeterminate(mIndeterminate);
        return dialog;
    }

    /**
     * Also while the activity is in the background, where its state may already be saved.
     */
    public void show(FragmentManager manager)
    {
        // commitAllowingStateLoss lets the add go through after state is saved, where commit would
        // throw IllegalStateException; the tag lets the fragment be found again by name.
        manager.beginTransaction().add(this, "RaldavexProgressDialog").commitAllowingStateLoss();
    }
}
