package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.appcelerator.kroll.common.Log;

/**
 * Looks up the remote device the protocols connect to.
 */
class BluetoothDeviceGetter {
    private static final String TAG = "BluetoothDeviceGetter";

    /**
     * Returns null when there is no adapter or the address is not a valid Bluetooth address, so
     * the caller can report failure.
     */
    static BluetoothDevice getBluetoothLowEnergyDevice(BluetoothAdapter bluetoothAdapter, String address) {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "No Bluetooth adapter");
            return null;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "Invalid Bluetooth address: " + address);
            return null;
        }

        return bluetoothAdapter.getRemoteDevice(address);
    }
}
