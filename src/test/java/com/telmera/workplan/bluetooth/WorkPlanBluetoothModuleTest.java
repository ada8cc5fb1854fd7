/*
 * Drives WorkPlanBluetoothModule end to end against Robolectric's Bluetooth shadows: adapter
 * switching, LE and classic discovery, GATT read, write and notify, SPS serial over LE, classic
 * SPP sockets, bad connection types and ExampleProxy. JavaScript events are recorded by Events
 * listeners and read back with await. Connect calls that block until the link is up run on a
 * single-thread executor, so the test thread can play the device side through the shadow GATT
 * meanwhile. The same executor delays disconnection callbacks so they arrive after disconnect
 * returns, and @After shuts it down, interrupting any leftover task.
 */
package com.telmera.workplan.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.WorkplanActivity;

import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkPlanBluetoothModuleTest {
	/**
	 * A well-formed address, so the address check in the device getter passes.
	 */
	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	/**
	 * A 16-bit service id widened into the base UUID; the LE scan records below list it as 0x0D,
	 * 0x18.
	 */
	private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	/**
	 * One thread, so delayed callbacks and blocking connects run in the order they are submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Context context;
	private BluetoothAdapter adapter;
	private WorkPlanBluetoothModule module;
	private Events state;

	@Before
	public void startApp() {
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		context = RuntimeEnvironment.getApplication();
		// The module checks for the LE feature; the LE discovery tests turn it off to see the
		// start fail.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		module = new WorkPlanBluetoothModule();
		state = Events.listen(module, "connectionStateChanged");
	}

	@After
	public void stop() {
		executor.shutdownNow();
	}

	@Test
	public void enableAndDisableSwitchTheAdapter() {
		assertTrue(module.disableBluetooth());
		assertFalse(adapter.isEnabled());
		assertTrue(module.enableBluetooth());
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void leDiscoveryReportsEachDeviceWithTheServiceOnceThenFinishes() {
		Events started = Events.listen(module, WorkPlanBluetoothModule.EVENT_BLUETOOTH_LE_DISCOVERY_STARTED);
		Events results = Events.listen(module, WorkPlanBluetoothModule.EVENT_BLUETOOTH_LE_DISCOVERY_RESULT);
		Events finished = Events.listen(module, WorkPlanBluetoothModule.EVENT_BLUETOOTH_LE_DISCOVERY_FINISHED);
		// One wanted service and a 5000 ms scan period, which the test later runs out on the
		// looper.
		assertTrue(module.startBluetoothLeDiscovery(new String[] { SERVICE.toString() }, 5000));
		started.await(1);

		// One complete 16-bit list holding 0x180D, the wanted service; the second record lists
		// only 0x180F.
		byte[] heartRate = { 3, 0x03, 0x0D, 0x18 };
		byte[] other = { 3, 0x03, 0x0F, 0x18 };
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		callback.onLeScan(adapter.getRemoteDevice(ADDRESS), -60, heartRate);
		// The same address again, so no second result: the first RSSI, -60, is the one reported.
		callback.onLeScan(adapter.getRemoteDevice(ADDRESS), -58, heartRate);
		// A different device whose service is not wanted, so it gives no result.
		callback.onLeScan(adapter.getRemoteDevice("00:11:22:AA:BB:CD"), -70, other);
		Map<String, Object> result = results.await(1);
		assertEquals(ADDRESS, result.get(WorkPlanBluetoothModule.EVENT_DATA_ADDRESS));
		assertEquals(-60, result.get(WorkPlanBluetoothModule.EVENT_DATA_RSSI));
		// The raw scan record reaches JavaScript unchanged as a blob.
		assertArrayEquals(heartRate, ((TiBlob) result.get(WorkPlanBluetoothModule.EVENT_DATA_SCAN_RECORD)).getBytes());

		// Advancing the main looper five seconds fires the scan timer, which stops the scan.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		finished.await(1);
		// Exactly one result, after both duplicates and the unwanted device.
		assertEquals(1, results.received.size());
		// The timer's stop removed the adapter callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// A stop after the timer already stopped the scan returns false.
		assertFalse(module.stopBluetoothLeDiscovery());
	}

	@Test
	public void leDiscoveryNeedsLeSupportAndAnEnabledAdapter() {
		// Adapter off: start fails.
		shadowOf(adapter).setEnabled(false);
		assertFalse(module.startBluetoothLeDiscovery(new String[0], 1000));
		shadowOf(adapter).setEnabled(true);
		// Adapter on but no LE feature: start fails as well.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(module.startBluetoothLeDiscovery(new String[0], 1000));
	}

	@Test
	public void classicDiscoveryTurnsAdapterBroadcastsIntoEvents() {
		Events started = Events.listen(module, WorkPlanBluetoothModule.EVENT_BLUETOOTH_CLASSIC_DISCOVERY_STARTED);
		Events results = Events.listen(module, WorkPlanBluetoothModule.EVENT_BLUETOOTH_CLASSIC_DISCOVERY_RESULT);
		Events finished = Events.listen(module, WorkPlanBluetoothModule.EVENT_BLUETOOTH_CLASSIC_DISCOVERY_FINISHED);
		assertTrue(module.startBluetoothClassicDiscovery());
		assertTrue(adapter.isDiscovering());

		// Robolectric delivers these app-context broadcasts to the receiver the module registered.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
			.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS))
			.putExtra(BluetoothDevice.EXTRA_NAME, "Tracker").putExtra(BluetoothDevice.EXTRA_RSSI, (short) -42));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		started.await(1);
		Map<String, Object> result = results.await(1);
		assertEquals("Tracker", result.get(WorkPlanBluetoothModule.EVENT_DATA_NAME));
		assertEquals(ADDRESS, result.get(WorkPlanBluetoothModule.EVENT_DATA_ADDRESS));
		// -42 as an int, not a short.
		assertEquals(-42, result.get(WorkPlanBluetoothModule.EVENT_DATA_RSSI));
		// The finished broadcast came last, after the result.
		finished.await(1);
	}

	/** Polls for up to five seconds until the condition holds, as the module's own threads act on their time. */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Returns quietly after about five seconds, so the caller must assert the condition itself
		// afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	private static int credits(BluetoothGattCharacteristic credit) {
		// FORMAT_UINT16 reads two bytes at offset 0, least significant first.
		return credit.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
	}

	private BluetoothGatt awaitGatt() throws InterruptedException {
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// connectGatt runs on the executor thread, so the GATT may not exist yet.
		waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		return shadowOf(device).getBluetoothGatts().get(0);
	}

	/**
	 * Android reports the disconnection later on another thread; Robolectric's GATT would call back
	 * at once, inside the disconnect that the callback itself starts.
	 */
	private void deliverDisconnectionLater(BluetoothGatt gatt) {
		// The module's own callback, kept so it still gets the state change.
		BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				// Running the module's callback on the executor lets disconnect return before the
				// callback runs.
				executor.execute(() -> app.onConnectionStateChange(g, status, newState));
			}
		});
	}

	@Test
	public void gattConnectsThenReadsWritesAndNotifies() throws Exception {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		// The client configuration descriptor lets notifications be switched on.
		characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLowEnergyConstants.CLIENT_CONFIGURATION_UUID,
			BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		// The value a read should return.
		characteristic.setValue(new byte[] { 72 });

		// Run on the executor because this connect blocks until the link is open.
		Future<Boolean> connected = executor.submit(() -> module.connectToDevice(ADDRESS, "connectionTypeCalampGatt"));
		BluetoothGatt gatt = awaitGatt();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(characteristic);
		// Only now does the shadow report the connection, which lets the blocked connect finish.
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertTrue(connected.get(10, TimeUnit.SECONDS));
		// For GATT the first state event is connectionOpen, while the classic path first reports
		// connectionInitializing.
		assertEquals("connectionOpen", state.await(1).get("data"));

		Events data = Events.listen(module, WorkPlanBluetoothModule.EVENT_GATT_DATA);
		Events success = Events.listen(module, WorkPlanBluetoothModule.EVENT_GATT_SUCCESS);
		Events failure = Events.listen(module, WorkPlanBluetoothModule.EVENT_GATT_FAILURE);
		module.readGattCharacteristic(SERVICE.toString(), CHARACTERISTIC.toString());
		// The read value arrives as a blob under the value key.
		assertArrayEquals(new byte[] { 72 }, ((TiBlob) data.await(1).get(WorkPlanBluetoothModule.EVENT_GATT_VALUE)).getBytes());

		module.writeGattCharacteristic(SERVICE.toString(), CHARACTERISTIC.toString(), TiBlob.blobFromData(new byte[] { 1, 2 }));
		assertEquals(CHARACTERISTIC.toString(), success.await(1).get(WorkPlanBluetoothModule.EVENT_GATT_CHARACTERISTIC_UUID));
		// The write reached the shadow GATT byte for byte.
		assertArrayEquals(new byte[] { 1, 2 }, shadowOf(gatt).getLatestWrittenBytes());

		module.setGattCharacteristicNotifications(SERVICE.toString(), CHARACTERISTIC.toString(), true);
		// A random characteristic in the known service, so the read fails.
		module.readGattCharacteristic(SERVICE.toString(), UUID.randomUUID().toString());
		// The failure names the service of the failed read.
		assertEquals(SERVICE.toString(), failure.await(1).get(WorkPlanBluetoothModule.EVENT_GATT_SERVICE_UUID));
		// Turning notifications on wrote the enable value into the client configuration
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
			characteristic.getDescriptor(BluetoothLowEnergyConstants.CLIENT_CONFIGURATION_UUID).getValue());

		characteristic.setValue(new byte[] { 73 });
		// Calling the callback directly acts as a notification from the device.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		assertArrayEquals(new byte[] { 73 }, ((TiBlob) data.await(2).get(WorkPlanBluetoothModule.EVENT_GATT_VALUE)).getBytes());

		deliverDisconnectionLater(gatt);
		// The disconnection callback is delayed so it arrives as it would on Android.
		assertTrue(module.disconnectFromDevice(ADDRESS));
		assertEquals("connectionClosed", state.await(2).get("data"));
		module.readGattCharacteristic(SERVICE.toString(), CHARACTERISTIC.toString());
		// Reads after disconnect fail with the characteristic named.
		assertEquals(CHARACTERISTIC.toString(), failure.await(2).get(WorkPlanBluetoothModule.EVENT_GATT_CHARACTERISTIC_UUID));
	}

	@Test
	public void gattConnectFailsWhenServiceDiscoveryFails() throws Exception {
		// An invalid address fails at once, with no GATT created.
		assertFalse(module.connectBluetoothLeGatt("not an address"));
		Future<Boolean> connected = executor.submit(() -> module.connectBluetoothLeGatt(ADDRESS));
		BluetoothGatt gatt = awaitGatt();
		// Failed service discovery makes the blocked connect return false.
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		assertFalse(connected.get(10, TimeUnit.SECONDS));
		// The failed GATT is closed, not left open.
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void serialOverLeSendsSpsPacketsAndReassemblesIncomingData() throws Exception {
		BluetoothGattService sps = new BluetoothGattService(BluetoothLowEnergyConstants.CALAMP_SPS_UUID,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
		// Four characteristics make up the serial port service: data in each direction and a
		// credit count in each direction.
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLowEnergyConstants.SPS_DATA_RX_UUID, readWrite, 0);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothLowEnergyConstants.SPS_DATA_TX_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(BluetoothLowEnergyConstants.CLIENT_CONFIGURATION_UUID,
			BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic rxCredit = new BluetoothGattCharacteristic(
			BluetoothLowEnergyConstants.SPS_DATA_RX_CREDIT_UUID, readWrite, 0);
		BluetoothGattCharacteristic txCredit = new BluetoothGattCharacteristic(
			BluetoothLowEnergyConstants.SPS_DATA_TX_CREDIT_UUID, readWrite, 0);
		for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] { rx, tx, rxCredit, txCredit }) {
			sps.addCharacteristic(c);
		}

		// Unlike the plain GATT type, this connect returns true at once, so it runs on the test
		// thread while the link comes up afterwards.
		assertTrue(module.connectToDevice(ADDRESS, "connectionTypeCalampSps"));
		BluetoothGatt gatt = awaitGatt();
		shadowOf(gatt).addDiscoverableService(sps);
		shadowOf(gatt).allowCharacteristicNotification(tx);
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertEquals("connectionOpen", state.await(1).get("data"));
		// With notifications on, the app grants the device unlimited transmit credits.
		assertEquals(65535, credits(txCredit));

		// The device grants ten receive credits; 20 bytes make two packets.
		rxCredit.setValue(10, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		// 19 bytes: a 17-byte packet then a 2-byte one.
		byte[] message = "0123456789ABCDEFGHI".getBytes();
		assertTrue(module.sendSerialBufferToDevice(TiBlob.blobFromData(message)));
		// Sending runs on the module's own thread, so the test polls; each packet spends one
		// receive credit, 10 to 8.
		waitUntil(() -> credits(rxCredit) == 8);
		assertEquals(8, credits(rxCredit));
		// The last packet holds the final two bytes, 'H' and 'I', after its 3-byte header.
		assertArrayEquals(new byte[] { 0x16, 0x50, 2, 'H', 'I' }, shadowOf(gatt).getLatestWrittenBytes());

		// A write that fails to start fails its send, and the next send still goes out.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		assertTrue(module.sendSerialBufferToDevice(TiBlob.blobFromData(new byte[] { 1 })));
		// The 3-byte header plus one data byte was set on the data characteristic even though
		// starting the write failed.
		waitUntil(() -> rx.getValue().length == 4);
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
		assertTrue(module.sendSerialBufferToDevice(TiBlob.blobFromData(new byte[] { 2 })));
		// Across the failed and the successful send the count drops by one in all, from 8 to 7.
		waitUntil(() -> credits(rxCredit) == 7);
		assertEquals(7, credits(rxCredit));

		Events serial = Events.listen(module, WorkPlanBluetoothModule.EVENT_SERIAL_DATA);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// The header claims 4 bytes but only 2 follow, so the packet is incomplete.
		tx.setValue(new byte[] { 0x16, 0x48, 4, 'p', 'i' });
		callback.onCharacteristicChanged(gatt, tx);
		tx.setValue(new byte[] { 'n', 'g' });
		callback.onCharacteristicChanged(gatt, tx);
		// The second notification completes the packet, and the four bytes arrive as one
		// serialData blob.
		assertArrayEquals("ping".getBytes(), ((TiBlob) serial.await(1).get("data")).getBytes());
		// No event for the partial packet.
		assertEquals(1, serial.received.size());

		deliverDisconnectionLater(gatt);
		assertTrue(module.disconnectFromDevice(ADDRESS));
		// Sends fail once the link is down.
		assertFalse(module.sendSerialBufferToDevice(TiBlob.blobFromData(message)));
	}

	@Test
	public void classicSppOpensASocketAndForwardsItsBytes() throws Exception {
		Events serial = Events.listen(module, WorkPlanBluetoothModule.EVENT_SERIAL_DATA);
		// The shadow socket connects at once, so this returns without the executor.
		assertTrue(module.connectToDevice(ADDRESS, "connectionTypeBluetoothClassicSpp"));
		// The classic path reports connectionInitializing before the socket connects.
		assertEquals("connectionInitializing", state.await(1).get("data"));
		assertEquals("connectionOpen", state.await(2).get("data"));

		// A socket for the same device and serial port UUID; bytes written into its input feeder
		// reach the module's reader thread.
		BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(BluetoothClassic.SERIAL_PORT_UUID);
		OutputStream device = shadowOf(socket).getInputStreamFeeder();
		device.write(new byte[] { 7, 8, 9 });
		device.flush();
		// The three bytes come out as one serialData blob.
		assertArrayEquals(new byte[] { 7, 8, 9 }, ((TiBlob) serial.await(1).get("data")).getBytes());

		// A repeat request keeps the open socket.
		assertTrue(module.connectToDevice(ADDRESS, "connectionTypeBluetoothClassicSpp"));
		// The repeat request adds a third state event, connectionOpen, without reconnecting.
		assertEquals("connectionOpen", state.await(3).get("data"));

		assertTrue(module.disconnectFromDevice(ADDRESS));
		assertEquals("connectionClosed", state.await(4).get("data"));
		// Four state events in all: initializing, open, open again, closed.
		assertEquals(4, state.received.size());
	}

	@Test
	public void unknownConnectionTypeFailsAndDisconnectWithoutConnectionSucceeds() {
		// A null or unknown connection type fails without any state event.
		assertFalse(module.connectToDevice(ADDRESS, null));
		assertFalse(module.connectToDevice(ADDRESS, "connectionTypeUnknown"));
		// Disconnect with nothing connected still returns true and fires no state event.
		assertTrue(module.disconnectFromDevice(ADDRESS));
		assertTrue(state.received.isEmpty());
	}

	@Test
	public void exampleProxyKeepsItsCreationDictAndLaysOutItsView() {
		ExampleProxy proxy = new ExampleProxy();
		KrollDict dict = new KrollDict();
		dict.put("message", "hi");
		dict.put("layout", "horizontal");
		// The creation dict's message is kept as a property.
		proxy.handleCreationDict(dict);
		proxy.printMessage("printed");
		proxy.setMessage("ignored");
		// getMessage returns a fixed string, whatever the dict or setMessage gave.
		assertEquals("Hello World from my module", proxy.getMessage());
		assertEquals("hi", proxy.getProperty("message"));

		TiCompositeLayout layout = (TiCompositeLayout) proxy.forceCreateView().getNativeView();
		// The dict's horizontal layout reaches the native layout.
		assertEquals(TiCompositeLayout.LayoutArrangement.HORIZONTAL, layout.getArrangement());
		// The view fills its width.
		assertTrue(proxy.peekView().getLayoutParams().autoFillsWidth);
		assertSame(layout, proxy.peekView().getNativeView());
	}
}
