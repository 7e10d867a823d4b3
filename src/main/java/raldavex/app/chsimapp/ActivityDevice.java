/*
 * Shows the bonded Bluetooth devices in a list and the connected simulator's settings in a
 * fragment, both fed by the bound BluetoothService. When the bind completes, the list is filled
 * from the service's bonded devices. A tap hands the matching device to connectBTDevice, which
 * works in the background and reports through ACTION_CONNECTION_CHANGED broadcasts. The bind and
 * each of those broadcasts run updateDevice, which passes the cloud simulator found on the current
 * station, or null, to the fragment.
 */
package raldavex.app.chsimapp;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;

/**
 * The device screen: the bonded Bluetooth devices to connect, and the settings of the connected
 * cloud simulator.
 */
public class ActivityDevice extends AppCompatActivity {

    private BluetoothService mService = null;
    private FragmentDeviceSettings mFragmentDeviceSettings;
    /**
     * Kept in the same order as the adapter rows, so a clicked row position is also the index of
     * its device here.
     */
    private final ArrayList<BluetoothDevice> mBondedDevices = new ArrayList<>();
    private ArrayAdapter<String> mDeviceListAdapter;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BluetoothService.BTConnServiceBinder) service).getService();
            // Both lists are cleared and refilled together so they stay index-aligned, even when
            // the service connects again after a disconnect.
            mBondedDevices.clear();
            mBondedDevices.addAll(mService.getBondedDevices());
            mDeviceListAdapter.clear();
            for (BluetoothDevice device : mBondedDevices) {
                mDeviceListAdapter.add(device.getName() + "\n" + device.getAddress());
            }
            // Picks up a connection the service already holds, since no broadcast will announce it
            // to a newly opened screen.
            updateDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDevice();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        mDeviceListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(mDeviceListAdapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            // Clicks before the bind completes, or after the service dropped, are ignored.
            if (mService != null) {
                mService.connectBTDevice(mBondedDevices.get(position));
            }
        });

        mFragmentDeviceSettings = (FragmentDeviceSettings) getSupportFragmentManager().findFragmentById(R.id.device_settings_container);
        // After a configuration change the fragment manager restores the fragment, so a new one is
        // only created when none is found; commitNow adds it synchronously instead of on a later
        // pass.
        if (mFragmentDeviceSettings == null) {
            mFragmentDeviceSettings = FragmentDeviceSettings.newInstance(null);
            getSupportFragmentManager().beginTransaction().replace(R.id.device_settings_container, mFragmentDeviceSettings).commitNow();
        }

        bindService(new Intent(this, BluetoothService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, new IntentFilter(BluetoothService.ACTION_CONNECTION_CHANGED));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding from onCreate; with BIND_AUTO_CREATE the service
        // may stop once no client is bound.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void updateDevice() {
        // The service callback may arrive before the fragment has a view, and broadcasts may
        // arrive after the service disconnected; either way the update is skipped.
        if (mFragmentDeviceSettings.getView() == null || mService == null) {
            return;
        }
        BluetoothStation station = mService.getCurConnStation();
        // With no connected station the fragment gets null, and findDevice also yields null when
        // the station holds no simulator.
        mFragmentDeviceSettings.updateCHSIMDevice((station != null) ? station.findDevice(BluetoothStationDevice_CHSIM.class) : null);
    }
}
