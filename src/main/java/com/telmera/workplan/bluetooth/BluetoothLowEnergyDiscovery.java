/*
 * Runs timed LE scans through the adapter's callback API and turns matching advertisements into
 * JavaScript events. A start records the wanted services, clears the set of reported addresses and
 * posts a timer on the main looper that stops the scan; a stop cancels that timer, stops the
 * adapter scan and fires the finished event. Each scan callback is filtered by the scanning flag,
 * by the addresses already reported and by the services parsed from the scan record. Start, stop
 * and the callback all run under this object's lock.
 */
package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;

/**
 * Scans for LE devices that advertise one of the requested services for a given period, and
 * reports each device found once per scan.
 */
public class BluetoothLowEnergyDiscovery {
    private static final String TAG = "BluetoothLowEnergyDiscovery";

    private final JsBridge mJsBridge;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * A main-looper handler, so the scan timer fires on the main thread whatever thread started
     * the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Gates results as well as start and stop: callbacks that arrive after stopLeScan are dropped.
     */
    private boolean scanning = false;
    /** Empty means every device is reported. */
    private List<UUID> wantedServiceUuids;
    /**
     * Cleared at each start, so a device is reported once per scan rather than once per object.
     */
    private final Set<String> foundAddresses = new HashSet<String>();

    private final Runnable scanPeriodElapsed = new Runnable() {
        @Override
        public void run() {
            stopBluetoothLeDiscovery();
        }
    };

    /**
     * Kept as one instance because stopLeScan must be given the same callback that startLeScan
     * registered.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    /**
     * The manager is not needed: scans go through the adapter.
     */
    public BluetoothLowEnergyDiscovery(JsBridge jsBridge, BluetoothAdapter bluetoothAdapter, BluetoothManager bluetoothManager) {
        mJsBridge = jsBridge;
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Starts a scan that stops by itself after scanPeriod milliseconds. Returns false when a scan
     * is already running or the adapter refuses to start one.
     */
    @SuppressWarnings("deprecation")
    public synchronized boolean startBluetoothLeDiscovery(String[] serviceUuids, long scanPeriod) {
        if (scanning) {
            Log.w(TAG, "LE discovery already running");
            return false;
        }

        wantedServiceUuids = Utilities.getJavaUuidsFromStrings(serviceUuids);
        foundAddresses.clear();

        if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
            Log.e(TAG, "LE scan failed to start");
            return false;
        }
        // Set only after the adapter accepts the scan, so a refused start leaves the object ready
        // for another try.
        scanning = true;
        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_BLUETOOTH_LE_DISCOVERY_STARTED, new HashMap());
        mHandler.postDelayed(scanPeriodElapsed, scanPeriod);
        return true;
    }

    @SuppressWarnings("deprecation")
    public synchronized boolean stopBluetoothLeDiscovery() {
        if (!scanning) {
            return false;
        }

        // Removing the timer keeps a pending stop from an earlier scan from ending a scan started
        // after it.
        mHandler.removeCallbacks(scanPeriodElapsed);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        scanning = false;
        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_BLUETOOTH_LE_DISCOVERY_FINISHED, new HashMap());
        return true;
    }

    private synchronized void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!scanning || foundAddresses.contains(device.getAddress())) {
            return;
        }

        if (!wantedServiceUuids.isEmpty()) {
            boolean advertisesWantedService = false;
            // Example: with 0000180d-0000-1000-8000-00805f9b34fb wanted, a record listing 0x180D
            // passes and one listing only 0x180F is dropped.
            for (UUID uuid : Utilities.parseUUIDs(scanRecord)) {
                if (wantedServiceUuids.contains(uuid)) {
                    advertisesWantedService = true;
                    break;
                }
            }
            if (!advertisesWantedService) {
                return;
            }
        }

        // The address is remembered only once it passes the filter, so a later advertisement from
        // the same device that lists a wanted service is still reported.
        foundAddresses.add(device.getAddress());

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(WorkPlanBluetoothModule.EVENT_DATA_NAME, device.getName());
        result.put(WorkPlanBluetoothModule.EVENT_DATA_ADDRESS, device.getAddress());
        result.put(WorkPlanBluetoothModule.EVENT_DATA_RSSI, rssi);
        result.put(WorkPlanBluetoothModule.EVENT_DATA_SCAN_RECORD, TiBlob.blobFromData(scanRecord));
        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_BLUETOOTH_LE_DISCOVERY_RESULT, result);
    }
}
