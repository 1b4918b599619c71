/*
 * Offers the phone's paired bluetooth devices as a multi-select list whose stored values are
 * device addresses. initPairDevices rebuilds the entries from the default adapter's bonded
 * devices, sorted by name. It runs from the attribute-taking constructors and again each time the
 * dialog is prepared, so devices paired later appear the next time the dialog opens. When no saved
 * selection is restored, the initial value is every address listed at that moment rather than the
 * declared default.
 */
package com.nordadex.android.ramkol.ui.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import com.nordadex.android.common.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Multi-select preference listing the paired bluetooth devices.
 */
public class BluetoothDevicePreference extends MultiSelectListPreference {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPairDevices();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPairDevices();
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPairDevices();
    }

    public BluetoothDevicePreference(Context context) {
        super(context);
    }

    /**
     * Opens the selection dialog directly, passing null because there is no saved dialog state to
     * restore.
     */
    public void show() {
        showDialog(null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The entries are refreshed before the superclass builds the list from them, so the dialog
        // always reflects the current pairings.
        initPairDevices();
        super.onPrepareDialogBuilder(builder);
    }

    private void initPairDevices() {
        List<String> entries = new LinkedList<>();
        List<String> entriesValues = new LinkedList<>();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices;
        if (bluetoothAdapter != null) {
            bondedDevices = bluetoothAdapter.getBondedDevices();
        } else {
            Logger.error("Device does not have a bluetooth adapter.");
            // Without an adapter both lists stay empty, so the dialog shows no items.
            bondedDevices = new HashSet<>();
        }

        List<BluetoothDevice> list = new ArrayList<>();
        list.addAll(bondedDevices);
        Collections.sort(list, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                // String.valueOf turns a missing name into the text "null", so unnamed devices
                // sort among names starting with "n" instead of failing the comparison. For
                // example, "Car", an unnamed device and "Buds" sort as "Buds", "Car", then the
                // unnamed one.
                return String.valueOf(lhs.getName()).compareTo(String.valueOf(rhs.getName()));
            }
        });

        for (BluetoothDevice bluetoothDevice : list) {
            // Labels and values are filled in the same loop, so index i in both lists refers to
            // the same device; each label is the name followed by the address in brackets.
            entries.add(bluetoothDevice.getName() + " [" + bluetoothDevice.getAddress() + "]");
            entriesValues.add(bluetoothDevice.getAddress());
        }

        setEntries(entries.toArray(new String[entries.size()]));
        setEntryValues(entriesValues.toArray(new String[entriesValues.size()]));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            super.onSetInitialValue(true, defaultValue);
        } else {
            // Ignores defaultValue and selects every address currently in the entry values; with
            // no adapter this is an empty set.
            Set<String> values = new HashSet<>();
            for (CharSequence entry : getEntryValues()) {
                values.add(String.valueOf(entry));
            }
            setValues(values);
        }
    }
}
