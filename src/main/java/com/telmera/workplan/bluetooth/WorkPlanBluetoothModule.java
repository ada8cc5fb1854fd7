package com.telmera.workplan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;

/**
 * JavaScript loads the module by this id. Exported methods and events are reached through it.
 */
@Kroll.module(name = "WorkPlanBluetooth", id = "com.telmera.workplan.bluetooth")
public class WorkPlanBluetoothModule extends KrollModule implements JsBridge {
    /** Defines */
    private static final String TAG = "WorkPlanBluetoothModule";

    /**
     * One event name covers every connection state. The "data" value is one of the
     * STATE_CONNECTION_* strings.
     */
    private static final String EVENT_CONNECTION_STATE_CHANGED = "connectionStateChanged";

    /** Core data classes for executing commands and communicating */
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothClassic mBluetoothClassic;
    private BluetoothLowEnergySerial mBluetoothLowEnergySerial;
    private BluetoothLowEnergyDiscovery mBluetoothLowEnergyDiscovery;
    private BluetoothLowEnergyGatt mBluetoothLowEnergyGatt;

    /**
     * Protocol chosen by the last connectToDevice call. disconnectFromDevice acts on it, whatever
     * address is passed.
     */
    private BluetoothProtocol activeProtocol = null;

    /**
     * Connection types. JavaScript must pass one of these exact strings as connectionType. Any
     * other value fails the connect.
     */
    private static final String CONNECTION_TYPE_CALAMP_SPS = "connectionTypeCalampSps";
    private static final String CONNECTION_TYPE_GATT = "connectionTypeCalampGatt";
    private static final String CONNECTION_TYPE_BLUETOOTH_CLASSIC_SPP = "connectionTypeBluetoothClassicSpp";

    private static final String EVENT_SERIAL_DATA_VALUE = "data";

    /** Connection Values */
    private static final String STATE_CONNECTION_CLOSED = "connectionClosed";
    private static final String STATE_CONNECTION_OPEN = "connectionOpen";
    private static final String STATE_CONNECTION_INITIALIZING = "connectionInitializing";

    /**
     * The onAppCreate method is triggered on application load.
     * @param app The application object that represents the Titanium application.
     */
    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(TAG, "inside onAppCreate");
    }

    /**
     * Use this method to fire events back to Titanium.
     *
     * @param eventName The name of the event to be fired back to Titanium.
     * @param object    The value sent back to Titanium under the "data" key
     * @return the result of firing the event.
     */
    @Override
    public boolean fireEventToJs(String eventName, Object object)
    {
        // A single value is wrapped under "data", so listeners read it as e.data.
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("data", object);
        return fireEvent(eventName, valueMap);
    }

    /**
     * Use this method to fire events back to Titanium.
     *
     * @param eventName     The name of the event to be fired back to Titanium.
     * @param returnValues  The key-value pairs of data to be sent back to Titanium
     * @return the result of firing the event.
     */
    @Override
    public boolean fireEventToJs(String eventName, HashMap returnValues)
    {
        // The map is passed through as-is, so its keys become the event's properties.
        return fireEvent(eventName, returnValues);
    }

    public WorkPlanBluetoothModule() {
        super();
        // Create the Bluetooth objects used later by the module methods.

        this.mContext = TiApplication.getAppCurrentActivity().getApplicationContext();

        // BluetoothManager exists only from API 18. On older devices mBluetoothManager stays null
        // and is passed to discovery as null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        // All helpers share one adapter and receive this module as their JsBridge for events.
        mBluetoothClassic = new BluetoothClassic(this, mContext, mBluetoothAdapter);
        mBluetoothLowEnergySerial = new BluetoothLowEnergySerial(this, mContext, mBluetoothAdapter);
        mBluetoothLowEnergyDiscovery = new BluetoothLowEnergyDiscovery(this, mBluetoothAdapter, mBluetoothManager);
        mBluetoothLowEnergyGatt = new BluetoothLowEnergyGatt(this, mContext, mBluetoothAdapter);
    }

    // Private methods.
    private boolean isBluetoothSupported()
    {
        // A null adapter means the device has no Bluetooth.
        return mBluetoothAdapter != null;
    }

    private boolean isBluetoothLeSupported()
    {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean isBluetoothEnabled()
    {
        // Reports false both when there is no adapter and when it is off.
        return !(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled());
    }

    // Exported methods.
    /**
     * Enables the OS bluetooth adapter.
     * @return True if enabled.
     */
    @Kroll.method @SuppressWarnings("deprecation")
    public boolean enableBluetooth()
    {
        // Without an adapter there is nothing to switch on.
        if (!isBluetoothSupported()) {
            return false;
        }
        boolean returnValue = true;
        // Already on returns true at once. Otherwise enable() only starts switching on, so true
        // means the request was accepted.
        if (!mBluetoothAdapter.isEnabled()) {
            returnValue = mBluetoothAdapter.enable();
        }
        return returnValue;
    }

    /**
     * Disables the OS bluetooth adapter.
     * @return True if disabled.
     */
    @Kroll.method @SuppressWarnings("deprecation")
    public boolean disableBluetooth()
    {
        if (!isBluetoothSupported()) {
            return false;
        }
        boolean returnValue = true;
        // Already off returns true. Otherwise disable() only starts switching off.
        if (mBluetoothAdapter.isEnabled()) {
            returnValue = mBluetoothAdapter.disable();
        }
        return returnValue;
    }

    /**
     * Attempt to connect to the given address.
     * @param address The Bluetooth Address to connect to.
     * @param connectionType The connection type to use.
     * @return Returns true if we were able to connect to the remote device.
     */
    @Kroll.method
    synchronized public boolean connectToDevice(String address, String connectionType)
    {
        Log.i(TAG, "connectToDevice: " + address + " connectionType: " + connectionType);
        boolean returnValue = false;

        // A null or unknown type returns false and leaves activeProtocol unchanged.
        if (connectionType == null) {
            Log.e(TAG, "You must provide a connection type");
        } else if (connectionType.equals(CONNECTION_TYPE_GATT)) {
            returnValue = mBluetoothLowEnergyGatt.connect(address);
            // activeProtocol is set even when connect returns false, so a later disconnect still
            // targets this protocol.
            activeProtocol = mBluetoothLowEnergyGatt;
        } else if (connectionType.equals(CONNECTION_TYPE_CALAMP_SPS)) {
            returnValue = mBluetoothLowEnergySerial.connect(address);
            activeProtocol = mBluetoothLowEnergySerial;
        } else if (connectionType.equals(CONNECTION_TYPE_BLUETOOTH_CLASSIC_SPP)) {
            // The classic path passes no UUID to the socket call.
            String uuid = null;
            returnValue = mBluetoothClassic.openBluetoothSocketToDevice(address, uuid);
            activeProtocol = mBluetoothClassic;
        } else {
            Log.e(TAG, "You must provide a valid connection type");
        }
        return returnValue;
    }

    /**
     * Disconnect the active connection.  The address is only logged.
     * @param address The address to disconnect.
     * @return True if the disconnect operation was executed successfully or we weren't connected.
     */
    @Kroll.method
    synchronized public boolean disconnectFromDevice(String address)
    {
        Log.i(TAG, "disconnectFromDevice:" + address);
        boolean returnValue = false;

        // Only an active protocol is disconnected. activeProtocol is cleared only on success, so a
        // failed disconnect can be retried.
        if (activeProtocol != null && activeProtocol.isActive()) {
            returnValue = activeProtocol.disconnect();
            if (returnValue) {
                activeProtocol = null;
            }
        } else {
            Log.w(TAG, "We weren't connected");
            returnValue = true;
        }
        return returnValue;
    }

    @Kroll.method
    protected boolean startBluetoothLeDiscovery(String[] serviceUuids, long scanPeriod) {
        boolean returnValue = false;
        // Needs both the LE hardware feature and an enabled adapter. Otherwise it returns false
        // without starting a scan.
        if (isBluetoothLeSupported() &&  isBluetoothEnabled()) {
            returnValue = mBluetoothLowEnergyDiscovery.startBluetoothLeDiscovery(serviceUuids, scanPeriod);
        }

        return returnValue;
    }
    @Kroll.method
    protected boolean stopBluetoothLeDiscovery() {
        boolean returnValue = false;
        if (isBluetoothLeSupported() && isBluetoothEnabled()) {
            returnValue = mBluetoothLowEnergyDiscovery.stopBluetoothLeDiscovery();
        }

        return returnValue;
    }

    @Kroll.method
    protected boolean startBluetoothClassicDiscovery()
    {
        boolean returnValue = false;
        if (isBluetoothSupported() && isBluetoothEnabled()) {
            returnValue = mBluetoothClassic.startBluetoothClassicDiscovery();
        }

        return returnValue;
    }

    /**
     * These direct calls do not set activeProtocol, so disconnectFromDevice will not close
     * connections opened this way.
     */
    @Kroll.method
    public boolean openBluetoothSocketToDevice(String address, String uuid)
    {
        return mBluetoothClassic.openBluetoothSocketToDevice(address, uuid);
    }

    @Kroll.method
    protected boolean connectBluetoothLeGatt(String address) {
        return mBluetoothLowEnergyGatt.connect(address);
    }

    @Kroll.method
    protected void setGattCharacteristicNotifications(String serviceUuid,
                                                      String characteristicUuid,
                                                      boolean enabled) {
        mBluetoothLowEnergyGatt.setGattCharacteristicNotifications(serviceUuid, characteristicUuid, enabled);
    }

    @Kroll.method
    protected void writeGattCharacteristic(String serviceUuid,
                                           String characteristicUuid,
                                           TiBlob blob) {
        mBluetoothLowEnergyGatt.writeGattCharacteristic(serviceUuid, characteristicUuid, blob);
    }

    @Kroll.method
    protected void readGattCharacteristic(String serviceUuid,
                                          String characteristicUuid) {
         mBluetoothLowEnergyGatt.readGattCharacteristic(serviceUuid, characteristicUuid);
    }

    @Kroll.method
    protected boolean sendSerialBufferToDevice(TiBlob data) {
        // The blob's content goes to the serial protocol as a raw byte array.
        byte[] buffer = data.getBytes();
        return mBluetoothLowEnergySerial.sendSerialBufferToDevice(buffer);
    }
    // End Exported methods.

    @Override
    public void notifyConnectionClosed() {
        // Notify titanium the connection status.  This is to inform the user we are no longer
        // communicating.
        fireEventToJs(EVENT_CONNECTION_STATE_CHANGED, STATE_CONNECTION_CLOSED);
    }

    @Override
    public void notifyConnectionOpen() {
        fireEventToJs(EVENT_CONNECTION_STATE_CHANGED, STATE_CONNECTION_OPEN);
    }

    @Override
    public void notifyConnectionConnecting() {
        fireEventToJs(EVENT_CONNECTION_STATE_CHANGED, STATE_CONNECTION_INITIALIZING);
    }

    // Discovery Events here
    public static final String EVENT_BLUETOOTH_CLASSIC_DISCOVERY_STARTED = "bluetoothClassicDiscoveryStarted";
    public static final String EVENT_BLUETOOTH_CLASSIC_DISCOVERY_FINISHED = "bluetoothClassicDiscoveryFinished";
    public static final String EVENT_BLUETOOTH_CLASSIC_DISCOVERY_RESULT = "bluetoothClassicDiscoveryResult";

    public static final String EVENT_BLUETOOTH_LE_DISCOVERY_STARTED = "bluetoothLeDiscoveryStarted";
    public static final String EVENT_BLUETOOTH_LE_DISCOVERY_FINISHED = "bluetoothLeDiscoveryFinished";
    public static final String EVENT_BLUETOOTH_LE_DISCOVERY_RESULT = "bluetoothLeDiscoveryResult";

    // Attributes of a discovery result from the BluetoothAdapter callbacks: the keys of the result
    // map sent with discovery result events
    public static final String EVENT_DATA_NAME = "name";
    public static final String EVENT_DATA_ADDRESS = "address";
    public static final String EVENT_DATA_RSSI = "rssi";
    public static final String EVENT_DATA_SCAN_RECORD = "scanRecord";

    public static final String EVENT_SERIAL_DATA = "serialData";

    // GATT Events Here
    public static final String EVENT_GATT_DATA = "gattData";
    public static final String EVENT_GATT_SERVICE_UUID = "gattServiceUuid";
    public static final String EVENT_GATT_CHARACTERISTIC_UUID = "gattCharacteristicUuid";
    public static final String EVENT_GATT_VALUE = "gattValue";
    public static final String EVENT_GATT_SUCCESS = "gattSuccess";
    public static final String EVENT_GATT_FAILURE = "gattFailure";

}
