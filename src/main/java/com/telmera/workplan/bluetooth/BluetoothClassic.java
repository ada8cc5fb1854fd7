/*
 * Exposes Bluetooth classic to JavaScript: discovery turns the adapter's broadcasts into discovery
 * events, and a serial link opens an RFCOMM socket whose bytes a reader thread sends on as
 * serialData blobs. This object's lock guards the socket and the receiver flag, which the
 * broadcast callback, connect, disconnect and the reader thread all touch. A link is usable once
 * openBluetoothSocketToDevice returns true. Disconnect closes the socket, which makes the blocked
 * read fail and ends the reader; the reader also disconnects by itself when its stream ends while
 * its socket is still the current one.
 */
package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;

/**
 * Bluetooth classic: device discovery, and a serial link over an RFCOMM socket whose incoming
 * bytes are sent to JavaScript as serialData blobs.
 */
public class BluetoothClassic extends BluetoothProtocol {
    private static final String TAG = "BluetoothClassic";
    private static final String SERIAL_READ_THREAD_NAME = "BT_SerialReader";
    /**
     * Upper bound on the bytes in one serialData event; a read may return fewer, and only those
     * are sent.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    /** The standard serial port profile UUID, used when no service UUID is given. */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Set only after a successful connect and cleared by disconnect, so non-null means an open
     * link; it is read and written only under this object's lock.
     */
    private BluetoothSocket mSocket;
    /**
     * Guards against registering the receiver twice and against unregistering it when it is not
     * registered, which Android rejects with an IllegalArgumentException.
     */
    private boolean discoveryReceiverRegistered = false;

    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_BLUETOOTH_CLASSIC_DISCOVERY_STARTED, new HashMap());
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

                HashMap<String, Object> result = new HashMap<String, Object>();
                // The name carried in the broadcast wins; the device's own name is the fallback.
                result.put(WorkPlanBluetoothModule.EVENT_DATA_NAME, name != null ? name : device.getName());
                result.put(WorkPlanBluetoothModule.EVENT_DATA_ADDRESS, device.getAddress());
                // The RSSI extra is a short widened to int; when the extra is absent,
                // Short.MIN_VALUE (-32768) is reported.
                result.put(WorkPlanBluetoothModule.EVENT_DATA_RSSI, (int) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_BLUETOOTH_CLASSIC_DISCOVERY_RESULT, result);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Unregistered before the finished event goes out, so a discovery started from
                // that event registers the receiver again.
                unregisterDiscoveryReceiver();
                mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_BLUETOOTH_CLASSIC_DISCOVERY_FINISHED, new HashMap());
            }
        }
    };

    public BluetoothClassic(JsBridge jsBridge, Context context, BluetoothAdapter bluetoothAdapter) {
        super(jsBridge, context, bluetoothAdapter);
    }

    /**
     * The adapter's started, found and finished broadcasts become the discovery events. Returns
     * false when the adapter refuses to start.
     */
    public synchronized boolean startBluetoothClassicDiscovery() {
        // A call while the receiver is still registered skips registration and only asks the
        // adapter to start again.
        if (!discoveryReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mDiscoveryReceiver, filter);
            discoveryReceiverRegistered = true;
        }

        boolean started = mBluetoothAdapter.startDiscovery();
        if (!started) {
            Log.e(TAG, "Classic discovery failed to start");
            // Unregistering here means a refused start does not leave the receiver registered.
            unregisterDiscoveryReceiver();
        }
        return started;
    }

    private synchronized void unregisterDiscoveryReceiver() {
        if (discoveryReceiverRegistered) {
            mContext.unregisterReceiver(mDiscoveryReceiver);
            discoveryReceiverRegistered = false;
        }
    }

    /**
     * Opens an RFCOMM socket to the device on the given service UUID, or the serial port UUID when
     * null. Returns whether the socket connected.
     */
    public synchronized boolean openBluetoothSocketToDevice(String address, String uuid) {
        // Null means no adapter or an invalid address; nothing is reported to JavaScript in that
        // case.
        BluetoothDevice device = BluetoothDeviceGetter.getBluetoothLowEnergyDevice(mBluetoothAdapter, address);

        if (device == null) {
            return false;
        }

        // When isConnectedToSomethingElse is true for this address, the call fails without any
        // state event.
        if (isConnectedToSomethingElse(address)) {
            return false;
        }

        // A repeated request while a socket is open reports the open state again and returns true
        // without opening a second socket.
        if (mSocket != null) {
            Log.d(TAG, "Already connected");
            mJsBridge.notifyConnectionOpen();
            return true;
        }

        // UUID.fromString throws IllegalArgumentException for a malformed string.
        UUID serviceUuid = uuid != null ? UUID.fromString(uuid) : SERIAL_PORT_UUID;
        mJsBridge.notifyConnectionConnecting();

        final BluetoothSocket socket;
        try {
            // Discovery slows the connection down, so it is stopped first.
            mBluetoothAdapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            // connect blocks until the link is up or fails, and this method holds the lock the
            // whole time, so isActive, disconnect and the reader's final check wait for it.
            socket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Could not open a socket to " + address + ": " + e);
            mJsBridge.notifyConnectionClosed();
            return false;
        }

        // The field is set only now, so a failed attempt leaves isActive false.
        mSocket = socket;
        setActiveDeviceAddress(address);
        mJsBridge.notifyConnectionOpen();

        // The reader gets the local socket rather than the field, so it can later tell whether it
        // still owns the current connection.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readSerialData(socket);
            }
        }, SERIAL_READ_THREAD_NAME);
        reader.start();
        return true;
    }

    /**
     * Runs until the socket closes. A read failure on the open socket ends the connection.
     */
    private void readSerialData(BluetoothSocket socket) {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            InputStream input = socket.getInputStream();
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (count > 0) {
                    // Every read reuses the buffer, so each event gets a copy of just the bytes
                    // read; a read of 3 bytes gives a 3-byte blob.
                    mJsBridge.fireEventToJs(WorkPlanBluetoothModule.EVENT_SERIAL_DATA, TiBlob.blobFromData(Arrays.copyOf(buffer, count)));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Serial read ended: " + e);
        }

        // Disconnects only when this reader's socket is still current: after a disconnect or a
        // newer connection the field differs, and disconnecting would tear down a link this reader
        // does not own.
        synchronized (this) {
            if (mSocket == socket) {
                disconnect();
            }
        }
    }

    @Override
    boolean connect(String address) {
        // Always uses the serial port UUID.
        return openBluetoothSocketToDevice(address, null);
    }

    @Override
    synchronized boolean isActive() {
        return mSocket != null;
    }

    /**
     * Closes the socket, which also ends the read thread.
     */
    @Override
    synchronized boolean disconnect() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the socket failed: " + e);
            }
            // Cleared even when close throws, so the link counts as closed afterwards.
            mSocket = null;
        }
        // The base disconnect runs even when no socket was open, and its result is returned.
        return super.disconnect();
    }
}
