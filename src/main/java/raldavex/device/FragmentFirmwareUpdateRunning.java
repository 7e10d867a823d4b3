/*
 * Runs a firmware update behind a non-cancellable progress dialog. The fragment binds to
 * BluetoothService in onCreate, and the first bind callback starts a worker thread. That thread
 * reads the image file and sends it block by block through the connected device of the class given
 * in the arguments. It then asks the device to start the new image and runs init again. Progress
 * updates and the final dismissal are posted to the UI thread, and the result is shown as a toast.
 */
package raldavex.device;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import raldavex.app.chsimapp.R;
import raldavex.protocol.umb.UMB_Request;
import raldavex.utils.SyncToast;
import raldavex.utils.fwupdate.FirmwareFileInformation;

/**
 * Sends a downloaded firmware image in blocks to the connected device of the given class, with a
 * progress bar, has the device start it and reads the device's versions again.
 */
public class FragmentFirmwareUpdateRunning extends DialogFragment
{
    private static final String ARG_FW_INFO = "FW_INFO";
    private static final String ARG_DEVICE_CLASS = "DEVICE_CLASS";
    /**
     * Bytes per firmware block; the last block carries the remainder, so a 450-byte image goes as
     * 200, 200 and 50.
     */
    static final int BLOCK_SIZE = 200;

    private ProgressDialog mProgressDialog;
    private Thread mUpdateThread = null;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothService bluetoothService = ((BluetoothService.BTConnServiceBinder) service).getService();
            // The bind can be reported again after the service restarts; the check keeps a second
            // update from starting for the same dialog.
            if (mUpdateThread == null) {
                mUpdateThread = new Thread(() -> runUpdate(bluetoothService, requireContext().getApplicationContext()));
                mUpdateThread.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static FragmentFirmwareUpdateRunning newInstance(FirmwareFileInformation info, Class<? extends BluetoothStationDevice> deviceClass)
    {
        FragmentFirmwareUpdateRunning f = new FragmentFirmwareUpdateRunning();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FW_INFO, info);
        args.putSerializable(ARG_DEVICE_CLASS, deviceClass);
        f.setArguments(args);
        // Not cancellable, so the user cannot dismiss the dialog while blocks are being sent.
        f.setCancelable(false);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requireContext().bindService(new Intent(requireContext(), BluetoothService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        requireContext().unbindService(mServiceConnection);
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        mProgressDialog = new ProgressDialog(requireContext());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(getString(R.string.fwupdate_running));
        return mProgressDialog;
    }

    private void runUpdate(BluetoothService service, Context context)
    {
        FirmwareFileInformation info = (FirmwareFileInformation) requireArguments().getSerializable(ARG_FW_INFO);
        BluetoothStation station = service.getCurConnStation();
        // With no connected station, or no device of that class, device stays null; success then
        // turns false and no block is sent.
        BluetoothStationDevice device = (station != null) ? station.findDevice((Class<? extends BluetoothStationDevice>) requireArguments().getSerializable(ARG_DEVICE_CLASS)) : null;
        boolean success = false;
        try {
            byte[] image = Files.readAllBytes(new File(info.FilePath).toPath());
            // Rounds up: 401 bytes give (401 + 199) / 200 = 3 blocks, and an empty image gives 0
            // blocks and goes straight to the start command.
            int blocks = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            requireActivity().runOnUiThread(() -> mProgressDialog.setMax(blocks));
            success = (device != null);
            // The loop stops at the first block without a valid answer, leaving the rest unsent.
            for (int block = 0; success && block < blocks; block++) {
                byte[] data = Arrays.copyOfRange(image, block * BLOCK_SIZE, Math.min(image.length, (block + 1) * BLOCK_SIZE));
                success = device.query(UMB_Request.Gen_FirmwareBlock(device.UMBDeviceAddr, station.UMBStationAddr, block, data)) != null;
                // Copied to a final local for the lambda; progress is counted in blocks to match
                // setMax.
                final int done = block + 1;
                requireActivity().runOnUiThread(() -> mProgressDialog.setProgress(done));
            }
            // The start command and the re-init run only after every block went through; init
            // reads the versions again, so the new firmware's numbers replace the old ones.
            success = success && device.query(UMB_Request.Gen_FirmwareStart(device.UMBDeviceAddr, station.UMBStationAddr, image.length)) != null
                    && device.init();
        } catch (IOException e) {
            success = false;
        }
        // Uses the application context captured when the thread was created, which stays valid
        // after the fragment is gone.
        SyncToast.showToast(context, context.getString(success ? R.string.fwupdate_done : R.string.fwupdate_failed), Toast.LENGTH_LONG);
        requireActivity().runOnUiThread(this::dismissAllowingStateLoss);
    }
}
