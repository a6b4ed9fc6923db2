/*
 * Settings screen. onCreate shows MyPrefFragment in the content area and starts listening to the
 * default preferences; onDestroy stops listening. A change to driving_pref starts SrvPositioning
 * when the setting is GPS and stops it for any other value. The Bluetooth device dialog reports
 * back here: a chosen address is saved under ReceiverBlue.CUSTOM_DEVICE_ADDRESS, and a cancel
 * unticks the fragment's Bluetooth checkbox.
 */
package com.example.uitest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.example.uitest.fragments.BluetoothDeviceDialogFragment;
import com.example.uitest.fragments.MyPrefFragment;

/**
 * The settings screen: hosts MyPrefFragment and answers its Bluetooth device dialog.
 */
public class PrefActivity extends BaseActivity implements BluetoothDeviceDialogFragment.OnBluetoothDialogFragmentListener {

    /**
     * The instance created in onCreate. onCancelSelectionChosen calls into it.
     */
    private MyPrefFragment myPrefFragment;

    /**
     * GPS driving detection runs only while driving_pref is GPS. Kept in a field, since the
     * preferences hold their listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener drivingPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("driving_pref".equals(key)) {
                        Intent positioning = new Intent(PrefActivity.this, SrvPositioning.class);
                        // The setting is read again from SettingsUtil, not from the changed value,
                        // so any non-GPS choice stops the service.
                        if (SettingsUtil.getDrivingPrefs(PrefActivity.this) == SettingsUtil.DrivingPref.GPS) {
                            startService(positioning);
                        } else {
                            // Stopping a service that is not running does nothing, so switching
                            // between two non-GPS values does no harm.
                            stopService(positioning);
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPrefFragment = new MyPrefFragment();
        // replace swaps out any fragment restored into the content area, so the one on screen is
        // always the one myPrefFragment refers to.
        getFragmentManager().beginTransaction().replace(android.R.id.content, myPrefFragment).commit();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(drivingPrefListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same field instance that onCreate registered.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(drivingPrefListener);
        super.onDestroy();
    }

    @Override
    public void onBluetoothDeviceChosen(String deviceAddress) {
        // apply saves asynchronously. ReceiverBlue compares connecting devices with this address.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(ReceiverBlue.CUSTOM_DEVICE_ADDRESS, deviceAddress).apply();
    }

    @Override
    public void onCancelSelectionChosen() {
        // Only the fragment owns the checkbox, so a cancelled choice is undone there.
        myPrefFragment.unCheckBlutoothCb();
    }
}
