/*
 * Exercises the module's Wi-Fi operations on Robolectric's shadow WifiManager and
 * ConnectivityManager: listing scan results, network details, the radio switch, connecting to a
 * target network, binding the process to Wi-Fi, and the restart and scan events. Setup clears the
 * static mWifiTasks field by reflection, so no state carries over from an earlier test. The
 * helpers load a connection or a scan result into the shadows. onlyCallback insists that exactly
 * one network callback is registered, so a test can call onAvailable and onLost itself, as the
 * system would.
 */
package com.telmera.workplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.WorkplanActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTasksTest {
	private Application app;
	private WifiManager wifi;
	private ConnectivityManager connectivity;
	private UtilsModule module;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		// The module keeps its WifiTasks for the process; each test starts on a new device.
		Field tasks = UtilsModule.class.getDeclaredField("mWifiTasks");
		tasks.setAccessible(true);
		// The field is static, so the instance argument is null; the second null clears it.
		tasks.set(null, null);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		module = new UtilsModule();
	}

	private void associateWith(String ssid) {
		// The SSID is passed with quotes, the way WifiInfo reports it, and COMPLETED marks the
		// association as finished.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
	}

	private void scanFindsTheTruck() {
		// One access point: SSID, BSSID, WPA2 capabilities, a signal of -40 dBm and a frequency of
		// 2412 MHz.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Truck", "02:00:00:00:00:01", "[WPA2]", -40, 2412)));
	}

	private ConnectivityManager.NetworkCallback onlyCallback() {
		// Fails if a call registered a second callback without removing the first.
		assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
		return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
	}

	@Test
	public void scanResultsNetworksAndRadioState() throws Exception {
		scanFindsTheTruck();
		// listWifiNetworks returns a JSON array as text, one object per scan result, with SSID and
		// BSSID keys.
		JSONArray networks = new JSONArray(module.listWifiNetworks());
		assertEquals("Truck", networks.getJSONObject(0).getString("SSID"));
		assertEquals("02:00:00:00:00:01", networks.getJSONObject(0).getString("BSSID"));

		JSONArray details = new JSONArray(module.getNetworkDetailsJson());
		assertTrue(details.length() > 0);
		assertTrue(details.getJSONObject(0).has("isConnected"));
		// Robolectric's device has a mobile network up.
		assertTrue(module.isMobileDataAvailable());

		assertTrue(module.isWifiEnabled());
		// Turning the radio off returns true, and both the shadow manager and the module then
		// report it off.
		assertTrue(module.setWifiEnabled(false));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(module.isWifiEnabled());
	}

	@Test
	public void connectToNetworkReportsTheTargetConnectionAndItsLoss() {
		Events connected = Events.listen(module, UtilsModule.TARGET_WIFI_CONNECTED);
		Events failed = Events.listen(module, UtilsModule.TARGET_WIFI_CONNECTION_FAILED);
		scanFindsTheTruck();
		assertTrue(module.connectToNetwork("Truck", "secret123"));
		// A repeat request replaces the first one.
		assertTrue(module.connectToNetwork("Truck", "secret123"));

		associateWith("\"Truck\"");
		Network network = ShadowNetwork.newInstance(7);
		// Calling the single callback by hand stands in for the system finding the network;
		// onlyCallback also proves that the repeated request left one callback.
		onlyCallback().onAvailable(network);
		connected.await(1);
		// The quoted SSID given to associateWith comes back without quotes.
		assertEquals("Truck", module.getSsidOfCurrentNetwork());
		assertTrue(module.isAndroidQConnectedToVehicleWiFi());
		// Once the target is available, the process is bound to that network.
		assertEquals(network, connectivity.getBoundNetworkForProcess());

		// Losing the network fires the failure event and drops the process binding.
		onlyCallback().onLost(network);
		failed.await(1);
		assertFalse(module.isAndroidQConnectedToVehicleWiFi());
		assertNull(connectivity.getBoundNetworkForProcess());

		// Removing the network unregisters its callback; a second removal returns false because
		// nothing is left to remove.
		assertTrue(module.removeNetwork("Truck"));
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
		assertFalse(module.removeNetwork("Truck"));
	}

	@Test
	public void bindingFollowsWifiNetworksUntilCleared() {
		// Binding registers a callback that binds the process to any Wi-Fi network that becomes
		// available.
		module.bindToWifiNetworks();
		Network network = ShadowNetwork.newInstance(3);
		onlyCallback().onAvailable(network);
		assertEquals(network, connectivity.getBoundNetworkForProcess());
		// Binding again still leaves only one callback registered.
		module.bindToWifiNetworks();
		onlyCallback();

		// Clearing removes both the process binding and the callback.
		module.clearNetworkBinding();
		assertNull(connectivity.getBoundNetworkForProcess());
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}

	@Test
	public void restartAndScanReportTheirResults() {
		Events restart = Events.listen(module, UtilsModule.EVENT_WIFI_RESTART_RESULT);
		// With Wi-Fi on, restarting succeeds, sends the success event and leaves the radio on.
		assertTrue(module.restartWifiInterface());
		assertEquals(UtilsModule.EVENT_WIFI_RESTART_SUCCESS, restart.await(1).get("data"));
		assertTrue(wifi.isWifiEnabled());

		wifi.setWifiEnabled(false);
		// With the radio off, restarting fails, and the second restart event carries the error
		// value.
		assertFalse(module.restartWifiInterface());
		assertEquals(UtilsModule.EVENT_WIFI_RESTART_ERROR, restart.await(2).get("data"));

		Events scan = Events.listen(module, UtilsModule.WIFI_SCAN_COMPLETE);
		assertTrue(module.startWifiScan());
		// The broadcast stands in for the system finishing a scan; the module's receiver turns it
		// into the scan-complete event.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		scan.await(1);
	}
}
