/*
 * Runs a byte-serial link to one device over a BLE service, carrying data in short framed packets.
 * connect opens a GATT connection; once services are discovered, the callback caches the service's
 * data and credit characteristics, enables notifications on the TX data characteristic and starts
 * a send thread. The descriptor-write callback that follows grants the device unlimited TX
 * credits. Incoming notifications are reassembled by the per-connection CalampSerialProtocol and
 * passed to JavaScript as blobs, while outgoing buffers are queued on the send thread, split into
 * packets and written one at a time, each gated on an RX credit and on the previous write's
 * completion callback. The connected and connecting flags are shared between callers and the GATT
 * callback thread.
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

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;

public class BluetoothLowEnergySerial extends BluetoothLowEnergyProtocol {

    private static final String TAG = "BluetoothLowEnergySerial";
    private static final String SERIAL_SEND_THREAD_NAME = "BTLE_SerialSender";
    /**
     * Pause taken inside the connected callback before service discovery starts.
     */
    private static final int SERVICE_DISCOVERY_DELAY_PERIOD_MILLISECONDS = 1000;
    private static final int SEMAPHORE_PERMITS = 1;
    private static final int RX_CREDIT_POLL_INTERVAL_MILLISECONDS = 1000;
    /**
     * Credit value meaning no limit: decrementRxCredits leaves it untouched, and it is the value
     * written to the device's TX credit characteristic.
     */
    private static final int UNLIMITED_CREDITS = 65535;

    protected WorkQueueThread mSendThread;

    /**
     * Single permit that pairs each data write with its onCharacteristicWrite, so at most one data
     * write is outstanding; recreated on each connect.
     */
    private Semaphore characteristicWriteSemaphore;

    private BluetoothGattCharacteristic dataCharacteristicRx;
    private BluetoothGattCharacteristic dataCharacteristicTx;
    private BluetoothGattCharacteristic dataRxCredit;
    private BluetoothGattCharacteristic dataTxCredit;
    protected CalampSerialProtocol mCalampSerialProtocol;

    /**
     * Set only once the service is found and notifications are enabled, cleared by disconnect; the
     * send path and the credit wait check it to stop.
     */
    boolean connected = false;
    /**
     * Atomic so two overlapping connect calls cannot both start a GATT connection; cleared when
     * discovery finishes, when connectGatt fails, or on disconnect.
     */
    final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Status of the last data write, volatile because the GATT callback thread writes it and the
     * send thread reads it.
     */
    private volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;

    public BluetoothLowEnergySerial(JsBridge jsBridge, Context context, BluetoothAdapter bluetoothAdapter) {
        super(jsBridge, context, bluetoothAdapter);
    }

    private void setupGattCallback() {
        // Each connection gets a fresh one-permit semaphore and a new callback, so permits from an
        // earlier link do not carry over.
        characteristicWriteSemaphore = new Semaphore(SEMAPHORE_PERMITS);
        mBluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTING) {
                    Log.i(TAG, "onConnectionStateChange STATE_CONNECTING");
                    mJsBridge.notifyConnectionConnecting();
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "onConnectionStateChange STATE_CONNECTED");
                    try {
                        // A small delay period to allow the bluetooth gatt service to initialize
                        Thread.sleep(SERVICE_DISCOVERY_DELAY_PERIOD_MILLISECONDS);
                    } catch (InterruptedException ignored) {
                        // Ignore any exception
                    }

                    gatt.discoverServices();
                    // On API levels above KitKat and below M, open is reported as soon as the link
                    // is up, before discovery; on all levels it is also reported after the service
                    // checks pass.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        mJsBridge.notifyConnectionOpen();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // disconnect stops the send thread and clears both flags before close runs.
                    Log.i(TAG, "onConnectionStateChange STATE_DISCONNECTED");
                    mJsBridge.notifyConnectionClosed();
                    disconnect();
                    close();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Only TX data notifications carry serial data; processInput keeps partial packets
                // between calls and returns null until at least one whole packet is complete, so a
                // packet split over two notifications is delivered once.
                if (characteristic.getUuid().equals(BluetoothLowEnergyConstants.SPS_DATA_TX_UUID)) {
                    byte[] unwrappedSerialBuffer = mCalampSerialProtocol.processInput(characteristic.getValue());
                    if (unwrappedSerialBuffer != null) {
                        sendSerialBufferToJs(unwrappedSerialBuffer);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Only data writes hand the permit back; credit writes also arrive here but leave
                // the semaphore alone. The status is stored before the release so the send thread
                // sees it once it re-acquires.
                if (characteristic.getUuid().equals(BluetoothLowEnergyConstants.SPS_DATA_RX_UUID)) {
                    Log.d(TAG, "onCharacteristicWrite status: "+status);
                    Log.d(TAG, "onCharacteristicWrite bytes: " + ByteArrayUtils.bytesToHex(characteristic.getValue()));
                    writeStatus = status;
                    characteristicWriteSemaphore.release();
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // The descriptor write that enables TX notifications is followed by a write of
                // unlimited TX credits.
                if(!setAndWrite(dataTxCredit, UNLIMITED_CREDITS)) {
                    Log.i(TAG, "Could not set transmission credits");
                    disconnect();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                boolean found = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A bad status, a missing service or notifications that cannot be enabled all
                    // lead to disconnect, and connected stays false.
                    BluetoothGattService sps = gatt.getService(BluetoothLowEnergyConstants.CALAMP_SPS_UUID);
                    if (sps != null) {
                        dataCharacteristicRx = sps.getCharacteristic(BluetoothLowEnergyConstants.SPS_DATA_RX_UUID);

                        dataRxCredit = sps.getCharacteristic(BluetoothLowEnergyConstants.SPS_DATA_RX_CREDIT_UUID);
                        // The local RX credit value starts at zero, so sending the first block
                        // makes blockForRxCredit read the real count from the device.
                        dataRxCredit.setValue(new byte[2]);

                        dataCharacteristicTx = sps.getCharacteristic(BluetoothLowEnergyConstants.SPS_DATA_TX_UUID);
                        dataTxCredit = sps.getCharacteristic(BluetoothLowEnergyConstants.SPS_DATA_TX_CREDIT_UUID);

                        boolean notificationsEnabled = BluetoothLowEnergyGatt.enableNotifications(gatt, dataCharacteristicTx, true);
                        if (notificationsEnabled) {
                            found = true;
                            Log.i(TAG, "onServicesDiscovered CALAMP SPS");
                            setupSendingThread();
                            mJsBridge.notifyConnectionOpen();
                        } else {
                            Log.i(TAG, "onServicesDiscovered CALAMP SPS but couldn't enable notifications");
                            disconnect();
                        }
                    } else {
                        Log.i(TAG, "onServicesDiscovered NONE");
                        disconnect();
                    }
                } else {
                    Log.e(TAG, String.format("Bluetooth connection encountered an error. BluetoothGatt Status: %d", status));
                    disconnect();
                }
                // connected is set before connecting is cleared, so after a success isActive never
                // briefly reports false between the two.
                connected = found;
                connecting.set(false);

            }
        };
    }

    @Override
    public boolean connect(String address) {
        BluetoothDevice device = BluetoothDeviceGetter.getBluetoothLowEnergyDevice(mBluetoothAdapter, address);

        if (device == null) {
            return false;
        }

        // Refuses a different address while a link is live or being set up; the same address falls
        // through to the checks below.
        if (isConnectedToSomethingElse(address)) {
            return false;
        }

        if (connected) {
            Log.d(TAG, "Already connected");
            mJsBridge.notifyConnectionOpen();
            return true;
        }

        // Only the caller that flips connecting from false to true goes on; a concurrent caller
        // returns true without a second connectGatt.
        if (!connecting.compareAndSet(false, true)) {
            Log.d(TAG, "Already connecting to this device");
            return true;
        }

        setActiveDeviceAddress(address);
        // Fresh packet state per connection: sequence numbers and the input buffer start over.
        mCalampSerialProtocol = new CalampSerialProtocol();

        setupGattCallback();
        mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
        // A null GATT object means no connection attempt, so the connecting flag is released and
        // false is returned.
        if (mBluetoothGatt == null) {
            connecting.set(false);
        }

        return (mBluetoothGatt != null);
    }

    private void setupSendingThread() {
        // Any send thread left from an earlier discovery is terminated first, so one thread drains
        // the queue.
        if (mSendThread != null) {
            mSendThread.terminate();
            mSendThread = null;
        }
        mSendThread = new WorkQueueThread(TAG, SERIAL_SEND_THREAD_NAME);
        mSendThread.start();
    }

    private void sendSerialBufferToJs(byte[] unwrappedSerialBuffer) {
        mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_SERIAL_DATA, TiBlob.blobFromData(unwrappedSerialBuffer));
    }

    protected boolean sendSerialBufferToDevice(final byte[] bytes) {
        Log.d(TAG, "sendSerialBufferToDevice " + ByteArrayUtils.bytesToHex(bytes));
        // Data is refused until discovery has succeeded; after that the result is queueRunnable's,
        // and processSerialBuffer's own result is dropped.
        if (!connected) {
            Log.d(TAG, "sendSerialBufferToDevice failed because we are not connected");
            return false;
        }

        return mSendThread.queueRunnable(new Runnable() {
            @Override
            public void run() {
                processSerialBuffer(bytes);
            }
        });
    }

    /**
     * Runs on the send thread and stops at the first block that cannot be sent; blocks already
     * written stay sent and the rest are dropped.
     */
    private boolean processSerialBuffer(byte[] unwrappedSerialBuffer) {
        byte serialBuffers[][] = convertToBlocks(unwrappedSerialBuffer);

        int count = serialBuffers.length;
        for (int i = 0; i < count; i++) {
            if (!blockForRxCredit()) {
                Log.d(TAG, "blockForRxCredit returned false (we have disconnected)");
                break;
            }

            String description = String.format("serial block [%d] of [%d]", i + 1, count);
            Log.d(TAG, String.format("Sending %s: %s", description, ByteArrayUtils.bytesToHex(serialBuffers[i])));

            try {
                // First acquire waits for any earlier write's callback to hand the permit back.
                characteristicWriteSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.d(TAG, String.format("%s interrupted", description));
                return false;
            }

            if (!setAndWrite(dataCharacteristicRx, serialBuffers[i])) {
                Log.e(TAG, String.format("%s write failed to initiate", description));
                // No onCharacteristicWrite will hand the permit back, so it is returned here.
                characteristicWriteSemaphore.release();
                return false;
            }

            // One credit is spent per block written, e.g. 3 becomes 2; an unlimited count stays
            // 65535.
            decrementRxCredits();

            try {
                // This acquire blocks until onCharacteristicWrite releases the permit for this
                // block, so each block waits for its confirmation; the permit is released straight
                // away so the next block can take it.
                characteristicWriteSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.d(TAG, String.format("%s status check interrupted", description));
                return false;
            }

            characteristicWriteSemaphore.release();
            // writeStatus now holds this block's callback status, and any non-success stops the
            // rest of the buffer.
            if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, String.format("%s write failed, status: %d", description, writeStatus));
                return false;
            }
        }
        return true;
    }

    /**
     * Splits into packets of at most 17 data bytes behind a 3-byte header; a 40-byte buffer gives
     * three blocks carrying 17, 17 and 6 bytes, each with the next sequence number.
     */
    protected byte[][] convertToBlocks(byte[] unwrappedSerialBuffer) {
        byte serialBuffers[][] = mCalampSerialProtocol.buildPackets(unwrappedSerialBuffer);

        int count = serialBuffers.length;

        Log.d(TAG, String.format("[%d] blocks ready for SPS", count));
        for (int i = 0; i < count; i++) {
            Log.d(TAG, String.format("Block [%d] of [%d]: %s",
                    i + 1, count, ByteArrayUtils.bytesToHex(serialBuffers[i])));
        }

        return serialBuffers;
    }

    /**
     * Returns true as soon as the cached RX credit count is non-zero. While it is zero, the loop
     * asks the device for the credit characteristic, rereads the cached value and sleeps a second.
     * It returns false only when the link drops or the read request throws. An interrupt during
     * the sleep is re-flagged, so the next semaphore acquire throws and ends the send.
     */
    private boolean blockForRxCredit() {
        //read our current number of rxCredits
        int credits = dataRxCredit.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        //block for another until we get one
        while (credits == 0) {
            if (!connected) {
                return false;
            }
            try {
                mBluetoothGatt.readCharacteristic(dataRxCredit);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            credits = dataRxCredit.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            try {
                Thread.sleep(RX_CREDIT_POLL_INTERVAL_MILLISECONDS);
            } catch (Exception e1) {
                Thread.currentThread().interrupt();
            }
            Log.d(TAG, "Waiting for credits");
        }

        Log.d(TAG, "We have [" + credits + "] credits");
        return true;
    }

    /**
     * Changes only the local copy of the credit value; nothing is written to the device here.
     */
    private void decrementRxCredits() {
        int creditCount = dataRxCredit.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        if (creditCount != UNLIMITED_CREDITS) {
            creditCount--;
            dataRxCredit.setValue(creditCount, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        }
    }

    /**
     * Stores the value as an unsigned 16-bit integer at offset 0, e.g. 65535 for unlimited
     * credits.
     */
    private boolean setAndWrite(BluetoothGattCharacteristic characteristic, int value) {
        characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        return superSafeWrite(characteristic);
    }

    private boolean setAndWrite(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        characteristic.setValue(bytes);
        return superSafeWrite(characteristic);
    }

    /**
     * Returns false both when writeCharacteristic declines to start the write and when it throws,
     * so callers treat either as a failed start.
     */
    private boolean superSafeWrite(BluetoothGattCharacteristic characteristic) {
        try {
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        // Clearing connected also makes a send waiting for credits return false on its next loop.
        if (mSendThread != null) {
            mSendThread.terminate();
            mSendThread = null;
        }

        connected = false;
        connecting.set(false);

        return super.disconnect();
    }

    @Override
    boolean isActive() {
        // Counts an attempt in progress as active, so isConnectedToSomethingElse rejects other
        // devices during setup.
        return connected || connecting.get();
    }

}
