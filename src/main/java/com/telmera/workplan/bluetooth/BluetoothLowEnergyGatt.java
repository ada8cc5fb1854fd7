/*
 * Connects to one Bluetooth Low Energy device over GATT and serves characteristic reads, writes
 * and notification changes for the JavaScript side. connect blocks its caller until service
 * discovery finishes or the link drops. A successful discovery creates the worker thread and a
 * one-permit semaphore, and only then are requests accepted. Each request runs on the worker,
 * takes the permit, and starts one GATT call. The permit is released at once if the call fails to
 * start, or else in the matching read, write or descriptor callback, so requested operations run
 * one at a time in queue order. Outcomes reach JavaScript as data, success or failure events
 * through the bridge.
 */
package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;

public class BluetoothLowEnergyGatt extends BluetoothLowEnergyProtocol {
    private static final String TAG = "BluetoothLowEnergyGatt";

    /**
     * Created anew with one permit on each successful discovery and null before that. A permit is
     * held from the start of a GATT call until its callback arrives.
     */
    Semaphore gattOperationSemaphore; // protection against overlapping gatt operations

    // Work queue used to perform Gatt actions on a different thread
    protected WorkQueueThread mWorkThread;

    public BluetoothLowEnergyGatt (WorkPlanBluetoothModule jsBridge, Context context, BluetoothAdapter bluetoothAdapter){
        super(jsBridge, context, bluetoothAdapter);
    }

    /**
     * Terminates any earlier worker before starting the new one, so a repeated discovery still
     * leaves a single worker.
     */
    private void setupWorkThread() {
        if (mWorkThread != null) {
            mWorkThread.terminate();
            mWorkThread = null;
        }

        mWorkThread = new WorkQueueThread("BluetoothLowEnergyGatt", "GATT WORKER");
        mWorkThread.start();
    }

    /**
     * Returns null, after logging which lookup failed, when there is no GATT handle, no such
     * service, or no such characteristic. UUID.fromString throws IllegalArgumentException for a
     * string not in UUID form.
     */
    private BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String characteristicUuid) {
        if (mBluetoothGatt == null) {
            Log.d(TAG, "Trying to use GATT on non GATT device");
            return null;
        }

        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));

        if (service == null) {
            Log.d(TAG, "service not found: " +  serviceUuid);
            return null;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

        if (characteristic == null) {
            Log.d(TAG, "characteristic not found: " +  serviceUuid + ":" + characteristicUuid);
            return null;
        }

        return characteristic;
    }

    /**
     * Queues a request on the worker. With no connection there is no worker, so the request fails
     * at once.
     */
    private void queueGattRequest(String serviceUuid, String characteristicUuid, Runnable request) {
        // The worker exists only between a successful discovery and disconnect. A request made
        // outside that window gets a failure event and is never run.
        if (mWorkThread == null) {
            sendGattOperationFailed(characteristicUuid, serviceUuid);
            return;
        }
        mWorkThread.queueRunnable(request);
    }

    /**
     * Enable or disable notifications on a given BluetoothGattCharacteristic. The result of the
     * descriptor write is reported asynchronously through the
     * BluetoothGattCallback#onDescriptorWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattDescriptor, int)
     * callback.
     *
     * @param serviceUuid  specifies the gatt service id
     * @param characteristicUuid specifies the characteristic id
     * @param enables      whether notifications are enabled or disabled
     */
    public void setGattCharacteristicNotifications(final String serviceUuid,final String characteristicUuid, final boolean enables) {
        queueGattRequest(serviceUuid, characteristicUuid, new Runnable() {
            @Override
            public void run() {
                // Stays false unless the descriptor write was actually started, which is the only
                // case where onDescriptorWrite will release the permit.
                boolean queued = false;
                try {
                    // Blocks the worker until the previous operation's callback releases the
                    // permit. On interrupt the catch only logs, and no permit is held.
                    gattOperationSemaphore.acquire();

                    BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
                    if (characteristic != null){
                        queued = enableNotifications(mBluetoothGatt, characteristic, enables);
                    }

                    // No callback follows a call that never started, so the permit must be
                    // released here. Otherwise every later request would block on acquire forever.
                    if (! queued) {
                        gattOperationSemaphore.release();
                        sendGattOperationFailed(characteristicUuid, serviceUuid);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "setGattCharacteristicNotifications did not begin as connection was terminated before a handle became available");
                }
            }
        });
    }

    /**
     * Request a write to a given BluetoothGattCharacteristic. The write result is reported
     * asynchronously through the BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)
     * callback.
     *
     * @param serviceUuid  specifies the gatt service id
     * @param characteristicUuid specifies the characteristic id to write
     * @param data       specifies the data to be written
     */
    public void writeGattCharacteristic(final String serviceUuid, final String characteristicUuid,final TiBlob data) {
        queueGattRequest(serviceUuid, characteristicUuid, new Runnable() {
            @Override
            public void run() {
                boolean queued = false;
                try {
                    gattOperationSemaphore.acquire();

                    BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
                    // setValue stores the blob's bytes in the characteristic. If it returns false,
                    // no write is attempted and the request is reported as failed.
                    if (characteristic != null && characteristic.setValue(data.getBytes())) {
                        queued = mBluetoothGatt.writeCharacteristic(characteristic);
                    }

                    // Same rule as for notifications: release the permit and fire the failure
                    // event only when no callback is coming.
                    if (!queued) {
                        gattOperationSemaphore.release();
                        sendGattOperationFailed(characteristicUuid, serviceUuid);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "writeGattCharacteristic did not begin as connection was terminated before a handle became available");
                }
            }
        });
    }

    /**
     * Request a read on a given BluetoothGattCharacteristic. The read result is reported
     * asynchronously through the BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)
     * callback.
     *
     * @param serviceUuid  specifies the gatt service id
     * @param characteristicUuid specifies the characteristic id to read
     */
    public void readGattCharacteristic(final String serviceUuid,final String characteristicUuid) {
        queueGattRequest(serviceUuid, characteristicUuid, new Runnable() {
            @Override
            public void run() {
                boolean queued = false;
                try {
                    gattOperationSemaphore.acquire();

                    BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid,characteristicUuid);
                    if (characteristic != null) {
                        // The value read arrives in onCharacteristicRead, which fires a data event
                        // rather than a success event.
                        queued = mBluetoothGatt.readCharacteristic(characteristic);
                    }

                    if (!queued) {
                        gattOperationSemaphore.release();
                        sendGattOperationFailed(characteristicUuid, serviceUuid);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "readGattCharacteristic did not begin as connection was terminated before a handle became available");
                }
            }
        });
    }

    /**
     * Turns notifications on or off locally, then writes the matching value to the
     * characteristic's client configuration descriptor. It returns true only when that descriptor
     * write has started. A characteristic without the descriptor yields false even after the local
     * setting has changed.
     */
    public static boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable){
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }

        Log.i(TAG, "setCharacteristicNotification:true");

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BluetoothLowEnergyConstants.CLIENT_CONFIGURATION_UUID);
        if (clientConfig == null) {
            return false;
        }

        if (!clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return false;
        }

        if (!gatt.writeDescriptor(clientConfig)) {
            return false;
        }

        Log.i(TAG, "writeDescriptor request successfully started");

        return true;
    }

    /**
     * Written on the GATT callback thread and polled by the thread inside connect, hence volatile.
     */
    private volatile boolean serviceDiscoveryComplete = false;

    /**
     * Blocks the calling thread, polling every 100 ms, until discovery completes or the connection
     * ends. The result is whether the GATT handle survived, because every failure path calls
     * close(), which sets it to null.
     */
    @Override
    public boolean connect(String address) {

        BluetoothDevice bluetoothLowEnergyDevice = BluetoothDeviceGetter.getBluetoothLowEnergyDevice(mBluetoothAdapter, address);

        if (bluetoothLowEnergyDevice == null) {
            return false;
        }

        // Only one device may be active at a time; a different address is refused before any
        // connection attempt.
        if (isConnectedToSomethingElse(address)) {
            return false;
        }


        setActiveDeviceAddress(address);
        // Each callback releases the permit for the request it completes, so every started
        // operation frees the queue exactly once.
        mBluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Completes the request started by enableNotifications. A rejected write is
                // reported as a failure; the permit is released either way.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // The descriptor's parent characteristic supplies the service and
                    // characteristic UUIDs for the failure event.
                    sendGattOperationFailed(descriptor.getCharacteristic());
                }
                gattOperationSemaphore.release();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTING) {
                    Log.i(TAG, "onConnectionStateChange STATE_CONNECTING");
                    mJsBridge.notifyConnectionConnecting();
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "onConnectionStateChange STATE_CONNECTED");
                    // Services must be discovered before getService can find anything. Discovery
                    // completion is what unblocks connect; a discovery that fails to start ends it
                    // as a failed one does.
                    if (!gatt.discoverServices()) {
                        disconnect();
                        close();
                        serviceDiscoveryComplete = true;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "onConnectionStateChange STATE_DISCONNECTED");
                    // disconnect stops the worker and drops the callback; close then sets the
                    // handle to null. A pending connect therefore returns false, and later
                    // requests fail at once because there is no worker.
                    disconnect();
                    close();
                    serviceDiscoveryComplete = true;
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Notifications are unsolicited, so this neither takes nor releases the permit.
                // The new value goes straight to JavaScript as a data event.
                sendGattUpdate(characteristic);

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                // A successful read reports the value itself in a data event. A failed read fires
                // a failure event, and the permit is freed either way.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendGattUpdate(characteristic);
                } else {
                    sendGattOperationFailed(characteristic);
                }
                gattOperationSemaphore.release();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendGattOperationSucceeded(characteristic);
                } else {
                    sendGattOperationFailed(characteristic);
                }
                gattOperationSemaphore.release();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                Log.i(TAG, "onServicesDiscovered status:" + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    // requestConnectionPriority exists only from API 21, so older releases keep
                    // the default priority.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Request a high priority, low latency connection
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }

                    // Worker and semaphore are created before the open event, so requests
                    // JavaScript sends in response find both ready. A fresh semaphore discards any
                    // permit state left from an earlier connection.
                    setupWorkThread();
                    gattOperationSemaphore = new Semaphore(1);

                    // Send Connection open event
                    mJsBridge.notifyConnectionOpen();

                } else {
                    // Closing drops the handle, so connect reports the failed discovery.
                    disconnect();
                    // Closing sets the handle to null, which is how connect learns that discovery
                    // failed.
                    close();
                }
                // Set last, after the handle has reached its final state, so connect reads a
                // settled result when the loop ends.
                serviceDiscoveryComplete = true;
            }
        };

        serviceDiscoveryComplete = false;

        // Passing false requests a direct connection to the device rather than waiting for it to
        // become available.
        mBluetoothGatt = bluetoothLowEnergyDevice.connectGatt(mContext, false, mBluetoothGattCallback);

        while (!serviceDiscoveryComplete) {
            try {
                Thread.sleep(100); //wait for async callbacks
            } catch (InterruptedException e) {
            }
        }
        boolean isConnected = mBluetoothGatt != null;
        Log.i(TAG, "connectBluetoothLeGatt complete, success: "+ isConnected);

        return isConnected;
    }

    /**
     * Builds the payload from the characteristic's current value. For a read or notification, that
     * is the value just received.
     */
    private void sendGattUpdate(BluetoothGattCharacteristic characteristic) {
        HashMap map = new HashMap();
        map.put(WorkPlanBluetoothModule.EVENT_GATT_SERVICE_UUID, characteristic.getService().getUuid().toString());
        map.put(WorkPlanBluetoothModule.EVENT_GATT_CHARACTERISTIC_UUID, characteristic.getUuid().toString());
        map.put(WorkPlanBluetoothModule.EVENT_GATT_VALUE, TiBlob.blobFromData(characteristic.getValue()));

        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_GATT_DATA, map);
    }

    /**
     * Extracts both UUIDs from the characteristic. Note the string overload's order:
     * characteristic first, then service.
     */
    private void sendGattOperationFailed(BluetoothGattCharacteristic characteristic) {
        sendGattOperationFailed(characteristic.getUuid().toString(), characteristic.getService().getUuid().toString());
    }

    private void sendGattOperationFailed(String characteristicUuid, String serviceUuid){
        Log.w(TAG, "GattOperationFailed on characteristic: " + characteristicUuid);

        HashMap map = new HashMap();
        map.put(WorkPlanBluetoothModule.EVENT_GATT_SERVICE_UUID, serviceUuid);
        map.put(WorkPlanBluetoothModule.EVENT_GATT_CHARACTERISTIC_UUID, characteristicUuid);

        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_GATT_FAILURE, map);
    }

    private void sendGattOperationSucceeded(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "GattOperationSucceeded on characteristic: " + characteristic.getUuid());
        HashMap map = new HashMap();
        map.put(WorkPlanBluetoothModule.EVENT_GATT_SERVICE_UUID, characteristic.getService().getUuid().toString());
        map.put(WorkPlanBluetoothModule.EVENT_GATT_CHARACTERISTIC_UUID, characteristic.getUuid().toString());

        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_GATT_SUCCESS, map);
    }

    @Override
    boolean isActive() {
        // The handle is non-null from connectGatt until close(), so this is true for an open or
        // still-opening connection.
        return mBluetoothGatt != null;
    }

    @Override
    public boolean disconnect() {
        // Stops the worker first so queued requests are not started, then lets the base class
        // disconnect the handle.
        if (mWorkThread != null) {
            mWorkThread.terminate();
            mWorkThread = null;
        }
        return super.disconnect();
    }
}
