/*
 * Shows a dialog that lists bonded Bluetooth devices by name and address and reports the address
 * the user picks to the host activity through OnBluetoothDialogFragmentListener. onAttach casts
 * the host to that listener, and onCreateDialog builds the list, first asking the adapter to turn
 * on if it is off. If no device is bonded at that moment, a background thread waits three seconds,
 * reads the bonded set once more and posts the rows through handler, so the shared data list and
 * adapter change only on the fragment's thread. Tapping a row sends its address, and cancelling
 * the dialog calls onCancelSelectionChosen instead.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pzlapps.bipit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothDeviceDialogFragment extends DialogFragment {

    /**
     * Set in onAttach; a host that doesn't implement the interface makes attaching fail with
     * ClassCastException.
     */
    private OnBluetoothDialogFragmentListener listener;
    AlertDialog.Builder builder;
    /**
     * Rows keyed "name" and "address", shared by the adapter and the click handler, so a clicked
     * position indexes straight into this list.
     */
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter;
    int REQUEST_ENABLE_BT = 1;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment.
     */
    Handler handler = new Handler();

    /**
     * Both overloads assign the same cast, so the listener is set whichever one the platform
     * calls, even if both run.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        listener = (BluetoothDeviceDialogFragment.OnBluetoothDialogFragmentListener) activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (BluetoothDeviceDialogFragment.OnBluetoothDialogFragmentListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_choose_bluetooth);
        // Null when the device has no Bluetooth; the dialog then shows only a message and no list.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            builder.setMessage(R.string.bluetooth_not_support);
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // enable() returns before the adapter is on, so the bonded set read next may still
                // be empty; the toast asks the user to wait.
                mBluetoothAdapter.enable();
                Toast.makeText(getActivity(), R.string.bluetooth_please_wait, Toast.LENGTH_LONG).show();
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Only one retry is made: if the set is still empty after 3000 ms, the list stays
            // empty.
            if (pairedDevices.size() == 0) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                        // Rows are gathered in a local list so the background thread never touches
                        // data itself.
                        final List<Map<String, String>> found = new ArrayList<Map<String, String>>();
                        for (BluetoothDevice device : pairedDevices) {
                            Map<String, String> m = new HashMap<String, String>();
                            m.put("name", device.getName());
                            m.put("address", device.getAddress());
                            found.add(m);
                        }

                        // The handler is bound to the thread that created this fragment, so the
                        // rows are added to the list and the list refreshed there. adapter is
                        // assigned later in this method, long before the sleep ends.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                data.addAll(found);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                thread.start();
            }
            // Fills the list from the first snapshot; when that was empty this adds nothing and
            // the posted rows arrive later.
            for (BluetoothDevice device : pairedDevices) {
                Map<String, String> m = new HashMap<String, String>();
                m.put("name", device.getName());
                m.put("address", device.getAddress());
                data.add(m);
            }
            adapter = new SimpleAdapter(getActivity(), data,
                    android.R.layout.simple_list_item_2,
                    new String[]{"name", "address"},
                    new int[]{android.R.id.text1, android.R.id.text2});
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row position in data, so the address comes from the same map
                    // the row shows.
                    listener.onBluetoothDeviceChosen(data.get(which).get("address"));
                }
            });
        }
        return builder.create();
    }

    /**
     * Runs on back press or an outside tap, not after a row is chosen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancelSelectionChosen();
    }

    /**
     * The host activity must implement this to receive the chosen address or the cancel.
     */
    public interface OnBluetoothDialogFragmentListener{
        void onBluetoothDeviceChosen(String deviceAddress);
        void onCancelSelectionChosen();
    }
}
