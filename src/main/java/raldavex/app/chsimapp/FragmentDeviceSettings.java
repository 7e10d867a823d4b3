/*
 * Shows the settings of a connected CHSIM device and writes user edits back into that device's
 * configuration. The outer fragment inflates a layout with a "no device" label and a preferences
 * container, and updateCHSIMDevice either removes the nested DeviceDetailsFragment or puts a fresh
 * one, built for the given device, into that container. DeviceDetailsFragment copies values from
 * the device configuration into its preferences once, then listens for SharedPreferences changes
 * and sends the description, LED and pairing settings back to the device config. Both fragments
 * hold the device only in a field, so they depend on being created through their newInstance
 * methods.
 */
package raldavex.app.chsimapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.utils.EditTextPreferenceShowSummary;
import raldavex.utils.SyncToast;
import raldavex.utils.Utils;

public class FragmentDeviceSettings extends Fragment {
    private static final String TAG = "FragmentDeviceSettings";

    /**
     * Set by newInstance and overwritten by every updateCHSIMDevice call; it may be null, which
     * the update logic treats like a disconnected device.
     */
    protected BluetoothStationDevice_CHSIM mDevice = null;
    /**
     * Root of the inflated layout, non-null only between onCreateView and onDestroyView;
     * updateCHSIMDevice dereferences it, so that method may only run while the view exists.
     */
    private ViewGroup mViewGroup = null;

    public static FragmentDeviceSettings newInstance(BluetoothStationDevice_CHSIM device) {
        FragmentDeviceSettings f = new FragmentDeviceSettings();
        // The device lives only in a field and never in a Bundle, so the instance is retained to
        // keep mDevice across configuration changes.
        f.setRetainInstance(true);
        f.mDevice = device;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_device_settings, container, false);
        // Must come after the inflate above, because updateCHSIMDevice looks up the label inside
        // mViewGroup.
        updateCHSIMDevice(mDevice);
        return mViewGroup;
    }

    @Override
    public void onDestroyView() {
        mViewGroup = null;
        super.onDestroyView();
    }

    /**
     * Switches the screen between the "no device" state and the settings state for device d, then
     * stores d so later calls and view recreations use it.
     */
    public void updateCHSIMDevice(BluetoothStationDevice_CHSIM d) {
        //Get reference to the "no device" label, which is visible when no device is connected via BT
        TextView label_no_device = mViewGroup.findViewById(R.id.msg_no_device);

        FragmentManager fm = getParentFragmentManager();
        // A null device and a device whose Bluetooth station is not connected are handled the same
        // way.
        if ((d == null) || (!d.BTStation.isConnected())) {
            //No CHSIM connected - show "no_device" label and hide settings fragment
            if (label_no_device != null)
                label_no_device.setVisibility(View.VISIBLE);

            Fragment chsimSettings = fm.findFragmentById(R.id.preferencescontainer_device_settings);
            // Only removes a fragment that is present; commitAllowingStateLoss lets this run even
            // after the host state has been saved, where a plain commit would throw.
            if (chsimSettings != null)
                fm.beginTransaction().remove(chsimSettings).commitAllowingStateLoss();
        } else {
            //CHSIM is connected - show settings and hide "no device" label
            if (label_no_device != null)
                label_no_device.setVisibility(View.GONE);

            // A new details fragment is built on every connected call and replaces whatever the
            // container holds, so its preferences are reloaded from the current device config each
            // time.
            Fragment chsimSettings = DeviceDetailsFragment.newInstance(d);
            chsimSettings.setRetainInstance(true);
            fm.beginTransaction().replace(R.id.preferencescontainer_device_settings, chsimSettings).commit();
        }

        //Assure that the device gets completely replaced in the member variable
        mDevice = d;
    }

    /**
     * Preference screen for one device: values are pulled from the device config at creation, and
     * later edits are pushed back through onSharedPreferenceChanged.
     */
    public static class DeviceDetailsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        private BluetoothStationDevice_CHSIM mDevice;

        public static DeviceDetailsFragment newInstance(BluetoothStationDevice_CHSIM d) {
            DeviceDetailsFragment f = new DeviceDetailsFragment();
            f.mDevice = d;
            return f;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The listener is registered only after loadInitialValues, because setText and
            // setChecked persist to SharedPreferences; registering first would send every loaded
            // value straight back to the device as a change.
            addPreferencesFromResource(R.xml.preferences_device_settings);

            //Load initial values from device
            if (!loadInitialValues())
                SyncToast.showToast(getActivity(), getResources().getString(R.string.msg_config_read_error), Toast.LENGTH_SHORT);

            //Register OnSharedPreferenceChangeListener
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Unregisters the listener added in onCreatePreferences so a destroyed view no longer
         * writes to the device.
         */
        @Override
        public void onDestroyView() {
            //Unregister OnSharedPreferenceChangeListener
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onDestroyView();
        }

        /**
         * Returns true only when mDevice is set and every lookup succeeds. Any exception, such as
         * a key missing from the preference XML (findPreference then returns null), is caught and
         * turned into false, which makes onCreatePreferences show the read-error toast.
         */
        public boolean loadInitialValues() {
            if (mDevice != null) {
                try {
                    EditTextPreferenceShowSummary p_devname = findPreference("pref_devset_name");
                    p_devname.setText(mDevice.getDeviceConfig().DeviceName);
                    EditTextPreferenceShowSummary p_desc = findPreference("pref_devset_description");
                    p_desc.setText(mDevice.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION"));
                    EditTextPreferenceShowSummary p_swversion = findPreference("pref_devset_swversion");
                    p_swversion.setText(Utils.getVersionString(mDevice.getDeviceConfig().SWVersion));
                    EditTextPreferenceShowSummary p_hwversion = findPreference("pref_devset_hwversion");
                    p_hwversion.setText(Utils.getVersionString(mDevice.getDeviceConfig().HWVersion));
                    EditTextPreferenceShowSummary p_blversion = findPreference("pref_devset_blversion");
                    p_blversion.setText(Utils.getVersionString(mDevice.getDeviceConfig().BLVersion));

                    // Any stored value other than "0" turns the switch on, so "1" and "2" both
                    // show as checked.
                    String led_status = mDevice.getDeviceConfig().getConfigValue("LED_STATUS");
                    ((SwitchPreferenceCompat) findPreference("pref_devset_config_ledctrl")).setChecked(!led_status.equals("0"));

                    String bt_pairing_configured = mDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED");
                    ((SwitchPreferenceCompat) findPreference("pref_devset_bt_pairing")).setChecked(!bt_pairing_configured.equals("0"));

                    EditTextPreferenceShowSummary p_bt_peer_name = findPreference("pref_devset_bt_peer_name");
                    p_bt_peer_name.setText(mDevice.getDeviceConfig().getConfigValue("BT_PEER_NAME"));
                    EditTextPreferenceShowSummary p_bt_peer_addr = findPreference("pref_devset_bt_peer_addr");
                    p_bt_peer_addr.setText(mDevice.getDeviceConfig().getConfigValue("BT_PEER_ADDR"));

                    // Factory reset asks first in a dialog that cannot be dismissed by tapping
                    // outside it; on Apply the device is reset and the activity is closed.
                    findPreference("pref_devset_reset_factory").setOnPreferenceClickListener(preference -> {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getText(R.string.factory_reset).toString());
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(getResources().getText(R.string.msg_factory_reset).toString())
                                .setPositiveButton(R.string.apply, (dialog, id) -> {
                                    mDevice.BTStation.resetFactoryDefaults(mDevice);
                                    dialog.dismiss();
                                    getActivity().finish();
                                })
                                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                                    //User cancelled the dialog
                                    dialog.dismiss();
                                });
                        builder.setCancelable(false);
                        builder.show();
                        // Returning false reports the click as not consumed by this listener.
                        return false;
                    });

                    return true;
                } catch (Exception ex) {
                    Log.e(TAG, "Exception in loadInitialValues()");
                    ex.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the description, LED and pairing keys are acted on; changes to any other key
            // are just logged.
            Log.i(TAG, "_pref changed" + key);
            if (mDevice != null) {

                if (key.equals("pref_devset_description")) {
                    // The current device value is the fallback if the key has no stored string.
                    mDevice.getDeviceConfig().setConfigValue("DEVICE_DESCRIPTION",
                            sharedPreferences.getString(key, mDevice.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION")),
                            false);
                }

                if (key.equals("pref_devset_config_ledctrl")) {
                    // The switch state is stored on the device as "1" or "0". The fallback is used
                    // only when the key is absent, and Boolean.parseBoolean gives true only for
                    // the text "true".
                    String led_status = sharedPreferences.getBoolean(key, Boolean.parseBoolean(mDevice.getDeviceConfig().getConfigValue("LED_STATUS"))) ? "1" : "0";
                    mDevice.getDeviceConfig().setConfigValue("LED_STATUS", led_status, false);
                }

                if (key.equals("pref_devset_bt_pairing")) {
                    // The current device state is read with the same "not 0" rule used when
                    // loading, so only switching a configured pairing off opens the dialog.
                    boolean bt_pairing_configured = !mDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED").equals("0");
                    // Example: pairing is configured ("1") and the user turns the switch off, so
                    // the dialog opens. Cancel sets the switch back on, and the listener runs
                    // again, but it now sees configured and true, so neither branch fires and no
                    // loop occurs.
                    if (bt_pairing_configured && !sharedPreferences.getBoolean(key, true)) {
                        //"BT PAIRING"-Setting has been changed --> ask, whether to make pairing possible
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getText(R.string.bt_pairing).toString());
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        // Apply writes "0" to BT_CONFIGURED, which matches the switch the user has
                        // already turned off.
                        builder.setMessage(getResources().getText(R.string.msg_bt_pairing_reset).toString())
                                .setPositiveButton(R.string.apply, (dialog, id) -> {
                                    //User confirmed this --> apply immediately
                                    mDevice.getDeviceConfig().setConfigValue("BT_CONFIGURED", "0", false);
                                    dialog.dismiss();
                                })
                                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                                    ((TwoStatePreference) findPreference("pref_devset_bt_pairing")).setChecked(true);
                                    dialog.dismiss();
                                });
                        builder.setCancelable(false);
                        builder.show();
                    } else if (!bt_pairing_configured && sharedPreferences.getBoolean(key, false)) {
                        // The device configures a pairing when it is paired, so the switch goes back off.
                        ((TwoStatePreference) findPreference("pref_devset_bt_pairing")).setChecked(false);
                    }
                }
            }
        }
    }
}
