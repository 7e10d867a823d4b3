/*
 * Shows an alert for an available firmware. newInstance puts the FirmwareFileInformation into the
 * fragment arguments, so it survives the fragment being recreated. onCreateDialog reads it back to
 * build the title and message. Closing the dialog forwards the dismiss to an optional listener.
 */
package raldavex.utils.fwupdate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import raldavex.app.chsimapp.R;
import raldavex.utils.Utils;

/**
 * Tells the user which firmware is available, with its notes.
 */
public class FragmentFirmwareUpdateAvailable extends DialogFragment
{
    private static final String ARG_FW_INFO = "FW_INFO";
    /**
     * Held only in this field and not in the arguments, so a recreated fragment has no listener
     * until it is set again.
     */
    private DialogInterface.OnDismissListener mDismissListener;

    public static FragmentFirmwareUpdateAvailable newInstance(FirmwareFileInformation info)
    {
        FragmentFirmwareUpdateAvailable f = new FragmentFirmwareUpdateAvailable();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FW_INFO, info);
        f.setArguments(args);
        return f;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener)
    {
        mDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // requireArguments throws IllegalStateException if the fragment was not made through
        // newInstance.
        FirmwareFileInformation info = (FirmwareFileInformation) requireArguments().getSerializable(ARG_FW_INFO);
        // The version goes through Utils.getVersionString, so SWVersion 12 appears as "1.2"; the
        // notes text becomes the message, and OK only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.fwupdate_available, Utils.getVersionString(info.SWVersion)))
                .setMessage(info.Notes)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The listener is optional, so the dismiss is only forwarded when one is set.
        if (mDismissListener != null)
            mDismissListener.onDismiss(dialog);
    }
}
