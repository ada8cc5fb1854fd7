/*
 * Holds the GATT handle and callback shared with subclasses. disconnect asks the remote side to
 * disconnect and drops the callback but keeps the handle. close releases the handle and sets it to
 * null. Both methods synchronize on the instance and print, then swallow, any exception.
 */
package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public abstract class BluetoothLowEnergyProtocol extends BluetoothProtocol {
    private static final String TAG = "BluetoothLowEnergyProtocol";

    BluetoothGatt mBluetoothGatt;
    protected BluetoothGattCallback mBluetoothGattCallback;

    BluetoothLowEnergyProtocol(JsBridge jsBridge, Context context, BluetoothAdapter bluetoothAdapter) {
        super(jsBridge, context, bluetoothAdapter);
    }

    @Override
    public synchronized boolean disconnect(){
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

            if (mBluetoothGattCallback != null) {
                mBluetoothGattCallback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.disconnect();
    }

    /**
     * Callers in this code run disconnect before close, so the link is torn down before the handle
     * is released and cleared.
     */
    public synchronized void close() {
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public abstract boolean connect(String address);


}
