package com.example.uitest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Follows the connected Bluetooth devices; while any is connected the app counts as driving
 * (SettingsUtil's BLUETOOTH driving preference). With custom_bluetooth_device on, only the device
 * chosen in the settings counts.
 */
public class ReceiverBlue extends BroadcastReceiver {

    /** Preference key of the device address that PrefActivity saves. */
    public static final String CUSTOM_DEVICE_ADDRESS = "custom_bluetooth_device_address";

    public static final Set<String> connectedDevices = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                connectedDevices.clear();
            }
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if (SettingsUtil.customBluetooth(context) && !address.equals(
                    PreferenceManager.getDefaultSharedPreferences(context).getString(CUSTOM_DEVICE_ADDRESS, null))) {
                return;
            }
            connectedDevices.add(address);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            connectedDevices.remove(address);
        }
    }
}
