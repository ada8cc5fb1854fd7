/*
 * Base for the module's device links: it keeps the JS bridge, adapter, context and the address of
 * the device in use, and leaves connect and isActive to subclasses. isConnectedToSomethingElse
 * combines isActive with an address match, so a second device is refused while a link is live.
 */
package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.appcelerator.kroll.common.Log;

abstract class BluetoothProtocol {
    public static final String TAG = "BluetoothProtocol";

    JsBridge mJsBridge;
    BluetoothAdapter mBluetoothAdapter;
    Context mContext;
    String connectedDeviceMac;

    BluetoothProtocol(JsBridge jsBridge, Context context, BluetoothAdapter bluetoothAdapter) {
        mJsBridge = jsBridge;
        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
    }

    abstract boolean connect(String address);

    abstract boolean isActive();

    /**
     * Returns true only when a bridge exists to be told that the link closed.
     */
    boolean disconnect() {
        boolean success = false;

        if (mJsBridge != null) {
            mJsBridge.notifyConnectionClosed();
            success = true;
        }

        return success;
    }

    void setActiveDeviceAddress(String deviceMacAddress) {
        connectedDeviceMac = deviceMacAddress;
    }

    /**
     * False when either address is null.
     */
    public boolean isSameDevice(String deviceMacAddress) {
        return (deviceMacAddress != null && connectedDeviceMac != null && connectedDeviceMac.equals(deviceMacAddress));
    }

    public boolean isConnectedToSomethingElse(String deviceMacAddress) {
        if (isActive() && !isSameDevice(deviceMacAddress)) {
            Log.w(TAG, "Already communicating with another device, close this connection first");
            return true;
        }

        return false;
    }
}
