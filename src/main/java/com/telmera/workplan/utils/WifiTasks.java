/*
 * Wraps Android's WifiManager and ConnectivityManager so a UtilsModule can switch Wi-Fi, scan,
 * list networks as JSON, join or drop a WPA2 network, bind the process to Wi-Fi and restart the
 * interface. Joining takes one of two paths by API level: from 29 a WifiNetworkSpecifier request
 * whose callback binds the process, and below 29 a WifiConfiguration that is added and enabled.
 * Both paths store targetSSID and register a NETWORK_STATE_CHANGED receiver. checkAndBroadcast
 * then compares the current SSID with targetSSID, fires TARGET_WIFI_CONNECTED and drops the
 * receiver. Outcomes of asynchronous work reach the caller as static UtilsModule.fireEventToJs
 * events, not as return values.
 */
package com.telmera.workplan.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.util.List;

import org.appcelerator.kroll.common.Log;
import org.json.JSONArray;
import org.json.JSONObject;

public class WifiTasks {
	private final static String TAG = "com.telmera.workplan.utils";

	private WifiManager mWifiManager;
	private Context mContext;
	private UtilsModule mUtilsModule;
	private WifiChangeBroadcastReceiver mWifiChangeBroadcastReceiver;
	/**
	 * Tracks registration so register and unregister calls can repeat without registering the
	 * receiver twice or unregistering one that is not registered, which Context.unregisterReceiver
	 * rejects.
	 */
	private boolean wifiChangeBroadcastReceiverRegistered = false;

	private WifiScanBroadcastReceiver mWifiScanBroadcastReceiver;
	private boolean wifiScanBroadcastReceiverRegistered = false;

	/**
	 * Non-null while bindToWifiNetworks holds a network request; clearNetworkBinding releases it
	 * and sets it back to null.
	 */
	private ConnectivityManager.NetworkCallback bindToWifiNetworkCallback = null;
	/**
	 * Callback for the API 29+ connection request; removeNetworkAndroidQ releases it and sets it
	 * back to null.
	 */
	private ConnectivityManager.NetworkCallback mAndroidQNetworkCallback;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Set true in onAvailable and false in onLost or onUnavailable of the API 29+ callback.
	 */
	private boolean isAndroidQConnectedToVehicleWiFi = false;

	/**
	 * Kept without quotes, to match the quote-stripped value from getSsidOfCurrentNetwork.
	 */
	private String targetSSID;

	public WifiTasks(Context context, UtilsModule module) {
		mContext = context;
		mUtilsModule = module;
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public boolean isAndroidQConnectedToVehicleWiFi () { return isAndroidQConnectedToVehicleWiFi; }

	/**
	 * From API 23 it walks every network and returns true on the first available mobile one; below
	 * 23 it asks for the mobile type directly.
	 */
	public boolean isMobileDataAvailable(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Network[] networks = mConnectivityManager.getAllNetworks();
			for (Network network : networks) {
				final NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
				// getNetworkInfo returns null for a network lost between the two calls.
				if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isAvailable()) {
					return true;
				}
			}
			return false;
		} else {
			NetworkInfo networkInfo =  mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return networkInfo != null && networkInfo.isAvailable();
		}
	}

	/**
	 * Returns true without calling WifiManager when Wi-Fi is already in the requested state;
	 * otherwise it returns what setWifiEnabled reports.
	 */
	public boolean setWifiEnabled(boolean enable) {
		if (isWifiEnabled() == enable) {
			return true;
		}

		return mWifiManager.setWifiEnabled(enable);
	}

	/**
	 * Serialises the latest scan results with no new scan; no results give "[]", and any exception
	 * gives a one-element error array instead.
	 */
	public String listWifiNetworks() {
		JSONArray jsonArray = new JSONArray();
		try {
			List<ScanResult> networks = mWifiManager.getScanResults();
			for (ScanResult result: networks) {
				JSONObject network = new JSONObject();
				network.put("BSSID", result.BSSID);
				network.put("SSID", result.SSID);
				network.put("capabilities", result.capabilities);
				network.put("frequency", result.frequency);
				network.put("level", result.level);

				jsonArray.put(network);
			}
			return jsonArray.toString();

		} catch (Exception e) {
			return "[{\"error\": \"true\"}]";
		}
	}

	public boolean removeNetwork(String targetSSID) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return removeNetworkAndroidQ(targetSSID);
		} else {
			// Saved configurations store the SSID in quotes, so Net1 becomes "\"Net1\"" before
			// matching.
			targetSSID = quotifyString(targetSSID);
			List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();

			if (configuredNetworks == null) {
				Log.e(TAG, "Cannot get list of networks in order to remove " + targetSSID);
				return false;
			}

			boolean found = false;
			boolean response = false;
			// Only the first configuration with that SSID is removed.
			for (WifiConfiguration network : configuredNetworks) {
				if (network.SSID.equals(targetSSID)) {
					found = true;
					response = mWifiManager.removeNetwork(network.networkId);
					break;
				}
			}

			// response stays false when no match was found, so this log also covers a missing
			// network.
			if (!response) {
				Log.e(TAG, "Cannot remove network " + targetSSID + ". It may have been set by the user");
			}

			// The connection receiver is dropped whether or not removal succeeded.
			unregisterWifiChangeBroadcastReceiver();

			return found ? response : false;
		}
	}

	/**
	 * Undoes only a connection made by connectToNetworkAndroidQ: with no callback held it returns
	 * false, so a second call after a successful one returns false. clearNetworkBinding also
	 * releases any bindToWifiNetworks request.
	 */
	private boolean removeNetworkAndroidQ(String targetSSID) {
		if(mConnectivityManager != null && mAndroidQNetworkCallback != null) {
			mConnectivityManager.unregisterNetworkCallback(mAndroidQNetworkCallback);
			mAndroidQNetworkCallback = null;

			unregisterWifiChangeBroadcastReceiver();

			clearNetworkBinding();

			return true;
		}

		return false;
	}

	/**
	 * Wraps the input in double quotes without escaping it.
	 */
	private String quotifyString(String in) {
		return "\"" + in + "\"";
	}

	public boolean connectToNetwork(String targetSSID, String targetPassword) {
		// Stored before the version branch, so checkAndBroadcast works for both paths.
		this.targetSSID = targetSSID;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Log.i(TAG,"Android SDK >= 29. Using AndroidQ wifi logic. SdkVersion=" + Build.VERSION.SDK_INT);
			return connectToNetworkAndroidQ(targetSSID, targetPassword);
		} else {
			int netId = -1;
			boolean connected = false;

			Log.i(TAG,"Android SDK <= 28. Using default wifi logic. SdkVersion=" + Build.VERSION.SDK_INT);

			WifiConfiguration conf = new WifiConfiguration();
			// Only the local parameter gets quotes; the field keeps the bare SSID.
			targetSSID = quotifyString(targetSSID);
			conf.SSID = targetSSID;
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.preSharedKey = quotifyString(targetPassword);

			// Sets up a WPA2 (RSN) pre-shared-key network with TKIP and CCMP for both group and
			// pairwise ciphers.
			conf.status = WifiConfiguration.Status.ENABLED;
			conf.hiddenSSID = false;
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			//get netid for the SSID
			netId = mWifiManager.addNetwork(conf);

			System.out.println("config:" + conf.toString());

			// addNetwork returns -1 when it refuses the configuration; the code then reuses the id
			// of a saved network with the same quoted SSID.
			if (netId == -1) {
				Log.e(TAG, "Cannot modify network. It may have been set by the user. Attempting connection anyway");

				Log.i(TAG, "checking configuredNetworks");
				List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();

				if (configuredNetworks == null) {
					Log.e(TAG, "Cannot get list of networks");
				} else {
					for (WifiConfiguration network : configuredNetworks) {
						if (network.SSID.equals(targetSSID)) {
							//now check for netId
							netId = network.networkId;
							break;
						}
					}
				}
			}

			try {
				// The receiver is registered before enableNetwork so a state broadcast sent right
				// after the call is not missed. checkAndBroadcast covers the case where the device
				// is already on the target. The return value only says enableNetwork was accepted.
				if (netId != -1) {
					Log.i(TAG, "enableNetwork netId:" + netId);
					registerWifiChangeBroadcastReceiver();
					connected = mWifiManager.enableNetwork(netId, true);

					if (connected) {
						checkAndBroadcast();
					} else {
						unregisterWifiChangeBroadcastReceiver();
					}

				} else {
					Log.e(TAG, "Couldn't find network to edit");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return connected;
		}
	}

	private boolean connectToNetworkAndroidQ(String targetSSID, String targetPassword) {
		// An empty string means the SSID was absent from the last scan, and then the request is
		// made on SSID and passphrase alone.
		final String bssid = getBSSIDForSSID(targetSSID);

		final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
		builder.setSsid(targetSSID);
		builder.setWpa2Passphrase(targetPassword);
		if(!bssid.isEmpty()) {
			builder.setBssid(MacAddress.fromString(bssid));
		}
		final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
		final NetworkRequest networkRequest = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.setNetworkSpecifier(wifiNetworkSpecifier)
				.build();
		// A request from an earlier call is released, so only one callback holds a network.
		if (mAndroidQNetworkCallback != null) {
			mConnectivityManager.unregisterNetworkCallback(mAndroidQNetworkCallback);
		}
		// onAvailable binds the whole process to the new network so its sockets go through it.
		// onLost and onUnavailable fire TARGET_WIFI_CONNECTION_FAILED, unbind and drop the
		// receiver, so a drop after a successful join also reports failure.
		mAndroidQNetworkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				super.onAvailable(network);
				Log.d(TAG, "OnAvailable");
				mConnectivityManager.bindProcessToNetwork(network);
				isAndroidQConnectedToVehicleWiFi = true;
				checkAndBroadcast();
			}

			@Override
			public void onLost(Network network) {
				Log.d(TAG, "OnLost");
				UtilsModule.fireEventToJs(UtilsModule.TARGET_WIFI_CONNECTION_FAILED, "");
				isAndroidQConnectedToVehicleWiFi = false;
				mConnectivityManager.bindProcessToNetwork(null);
				unregisterWifiChangeBroadcastReceiver();
			}

			@Override
			public void onUnavailable() {
				Log.d(TAG, "OnUnavailable");
				UtilsModule.fireEventToJs(UtilsModule.TARGET_WIFI_CONNECTION_FAILED, "");
				isAndroidQConnectedToVehicleWiFi = false;
				mConnectivityManager.bindProcessToNetwork(null);
				unregisterWifiChangeBroadcastReceiver();
			}
		};

		try {
			// Registered before requestNetwork, as in the older path, so an early state broadcast
			// reaches checkAndBroadcast.
			registerWifiChangeBroadcastReceiver();
			mConnectivityManager.requestNetwork(networkRequest, mAndroidQNetworkCallback);
		} catch (Exception e) {
			e.printStackTrace();
			// A request that was refused brings no callback, so nothing is left waiting for one.
			mAndroidQNetworkCallback = null;
			unregisterWifiChangeBroadcastReceiver();
			return false;
		}

		// True once the request is made: the outcome arrives later through the callback events,
		// not the return value.
		return true;
	}

	/**
	 * Returns the BSSID of the first scan result whose SSID matches exactly, case included, or ""
	 * when none does.
	 */
	private String getBSSIDForSSID(String ssid) {
		List<ScanResult> networks = mWifiManager.getScanResults();
		for (ScanResult result: networks) {
			if (result.SSID.equals(ssid)) {
				return result.BSSID;
			}
		}

		return "";
	}

	/**
	 * Fires only when both SSIDs are known and equal. For example, a current SSID of "\"Net1\"" is
	 * stripped to Net1 and matches a targetSSID of Net1. On no match the receiver stays registered
	 * and waits for the next broadcast.
	 */
	private void checkAndBroadcast() {
		String currentSSID = getSsidOfCurrentNetwork();

		if (currentSSID != null && targetSSID != null) {
			if (currentSSID.equals(targetSSID)) {
				Log.d(TAG, "TARGET_WIFI_CONNECTED");
				UtilsModule.fireEventToJs(UtilsModule.TARGET_WIFI_CONNECTED, "");
				unregisterWifiChangeBroadcastReceiver();
			}
		}
	}

	/**
	 * Returns null unless the supplicant has finished association (COMPLETED), and also when any
	 * exception occurs.
	 */
	public String getSsidOfCurrentNetwork() {

		try {

			WifiInfo info = mWifiManager.getConnectionInfo();
			System.out.println("SuplicantState:"+ info.getSupplicantState());

			if (info.getSupplicantState() == SupplicantState.COMPLETED) {
				String ssid = info.getSSID();
				// getSSID may return the name in quotes; every double quote is removed to give the
				// bare name.
				ssid = ssid.replace("\"", "");

				return ssid;
			}

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * A no-op while a request is held. Below Lollipop it only sets the network preference and
	 * stores no callback, so repeated calls repeat that step.
	 */
	public void bindToWifiNetworks() {
		Log.d(TAG, "bindToWifiNetworks called");

		if (bindToWifiNetworkCallback != null) {
			Log.i(TAG, "Already bound to WiFi, noop");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			NetworkRequest request = builder.build();

			bindToWifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(android.net.Network network) {
					// Uses bindProcessToNetwork from API 23 and the older static
					// setProcessDefaultNetwork on API 21 and 22.
					Log.i(TAG, "Setting network binding to " + network.toString());

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mConnectivityManager.bindProcessToNetwork(network);
					} else {
						ConnectivityManager.setProcessDefaultNetwork(network);
					}
				}
			};

			mConnectivityManager.requestNetwork(request, bindToWifiNetworkCallback);
		} else {
			mConnectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
		}
	}

	/**
	 * Below Lollipop nothing is done. From Lollipop the process binding is cleared even when it
	 * was made by the API 29+ connection callback.
	 */
	public void clearNetworkBinding() {
		Log.d(TAG, "clearNetworkBinding called");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (bindToWifiNetworkCallback != null) {
				mConnectivityManager.unregisterNetworkCallback(bindToWifiNetworkCallback);
				bindToWifiNetworkCallback = null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mConnectivityManager.bindProcessToNetwork(null);
			} else {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}
		}
	}

	/**
	 * Adds one JSON object per NetworkInfo; an exception while building gives the same error array
	 * as listWifiNetworks.
	 */
	public String getNetworkDetailsJson() {
		Log.d(TAG, "getNetworkDetails called");

		NetworkInfo[] infos = mConnectivityManager.getAllNetworkInfo();

		JSONArray jsonArray = new JSONArray();
		try {
			for (NetworkInfo info : infos) {
				JSONObject json = new JSONObject();

				json.put("type", info.getTypeName());
				json.put("subtype", info.getSubtypeName());
				json.put("detailedState", info.getDetailedState());
				json.put("state", info.getState());
				json.put("extraInfo", info.getExtraInfo());
				json.put("reason", info.getReason());
				json.put("isFailover", info.isFailover());
				json.put("isRoaming", info.isRoaming());
				json.put("isAvailable", info.isAvailable());
				json.put("isConnected", info.isConnected());
				json.put("isConnectedOrConnecting", info.isConnectedOrConnecting());

				jsonArray.put(json);
			}

			return jsonArray.toString();

		} catch (Exception e) {
			return "[{\"error\": \"true\"}]";
		}
	}

	/**
	 * Fifteen checks one second apart give a restart up to about 15 seconds.
	 */
	private static final int WIFI_RESTART_TIMEOUT_MS = 15000;
	private static final int DELAY_PER_WIFI_RESTART_CHECK = 1000;

	/**
	 * Turns Wi-Fi off on the calling thread and returns that call's result. A background thread
	 * then waits for the off state, turns Wi-Fi back on and reports success, error or timeout
	 * through EVENT_WIFI_RESTART_RESULT.
	 */
	public boolean restartWifiInterface() {
		Log.d(TAG, "restartWifiInterface called");

		boolean wifiEnabled = isWifiEnabled();

		if (wifiEnabled) {
			boolean result = mWifiManager.setWifiEnabled(false);

			if (result) {
				Log.d(TAG, "WiFi toggled off");

				Thread restartWiFi = new Thread(new Runnable() {
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

						int wifiCurrentState;
						int i = 0;

						boolean wifiDisabled = false;
						// poll the WiFi state until it has gone off and come back on, or the timeout expires
						for (i=0; i < WIFI_RESTART_TIMEOUT_MS; i+=DELAY_PER_WIFI_RESTART_CHECK) {
							wifiCurrentState = mWifiManager.getWifiState();

							switch (wifiCurrentState) {
								case WifiManager.WIFI_STATE_DISABLING:
									Log.d(TAG, "WiFi disabling");
									break;
								case WifiManager.WIFI_STATE_DISABLED:
									// wifiDisabled records that the off state was reached and
									// re-enabling was requested, which is what lets a later
									// ENABLED count as success.
									if (mWifiManager.setWifiEnabled(true)) {
										wifiDisabled = true;
										Log.d(TAG, "WiFi disabling");
									} else {
										Log.d(TAG, "Could not change WiFi state");
										UtilsModule.fireEventToJs(UtilsModule.EVENT_WIFI_RESTART_RESULT, UtilsModule.EVENT_WIFI_RESTART_ERROR);
										return;
									}
									break;
								case WifiManager.WIFI_STATE_ENABLED:
									if (wifiDisabled) {
										Log.d(TAG, "WiFi restarted");
										UtilsModule.fireEventToJs(UtilsModule.EVENT_WIFI_RESTART_RESULT, UtilsModule.EVENT_WIFI_RESTART_SUCCESS);
										return;
									}
									break;
								default:
									//do nothing
									break;
							}

							// An interrupted sleep is ignored and the loop moves on to the next
							// check.
							try {
								Thread.sleep(DELAY_PER_WIFI_RESTART_CHECK);
							} catch (Exception e) {
							}

						}

						// Success and error return early, so the loop finishing means i reached
						// 15000 and the timeout event is sent.
						if (i >= WIFI_RESTART_TIMEOUT_MS) {
							UtilsModule.fireEventToJs(UtilsModule.EVENT_WIFI_RESTART_RESULT, UtilsModule.EVENT_WIFI_RESTART_TIMEOUT);
						}
					}
				});


				restartWiFi.setName("restartWifi");
				restartWiFi.start();

			} else {
				Log.d(TAG, "Could not change WiFi state");
				UtilsModule.fireEventToJs(UtilsModule.EVENT_WIFI_RESTART_RESULT, UtilsModule.EVENT_WIFI_RESTART_ERROR);
			}

			return result;
		} else {
			Log.d(TAG, "WiFi is off, turn it on before attempting to restart it");
			UtilsModule.fireEventToJs(UtilsModule.EVENT_WIFI_RESTART_RESULT, UtilsModule.EVENT_WIFI_RESTART_ERROR);
			return false;
		}
	}

	/**
	 * The scan receiver is registered only when startScan accepts the request, so a refused scan
	 * sends no WIFI_SCAN_COMPLETE.
	 */
	public boolean startWifiScan() {
		boolean result = mWifiManager.startScan();

		Log.d(TAG, "startScan result: " + result);

		if (result) {
			registerWifiScanBroadcastReceiver();
		}

		return result;
	}

	/**
	 * Synchronized because it is called from the calling thread and from network and broadcast
	 * callbacks. The receiver instance is created once and reused on each registration.
	 */
	private synchronized void registerWifiChangeBroadcastReceiver () {
		if (!wifiChangeBroadcastReceiverRegistered) {
			if (mWifiChangeBroadcastReceiver == null) {
				Log.d(TAG, "WifiChangeBroadcastReceiver created");
				mWifiChangeBroadcastReceiver = new WifiChangeBroadcastReceiver();
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			mContext.registerReceiver(mWifiChangeBroadcastReceiver, intentFilter);

			wifiChangeBroadcastReceiverRegistered = true;
		}
	}

	private synchronized void unregisterWifiChangeBroadcastReceiver () {
		if (wifiChangeBroadcastReceiverRegistered) {
			mContext.unregisterReceiver(mWifiChangeBroadcastReceiver);
			wifiChangeBroadcastReceiverRegistered = false;
		}
	}

	/**
	 * Listens both for finished results and for Wi-Fi state changes, so the wait also ends when
	 * Wi-Fi is switched off during a scan.
	 */
	private synchronized void registerWifiScanBroadcastReceiver () {
		if (!wifiScanBroadcastReceiverRegistered) {
			if (mWifiScanBroadcastReceiver == null) {
				Log.d(TAG, "WifiScanBroadcastReceiver created");
				mWifiScanBroadcastReceiver = new WifiScanBroadcastReceiver();
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

			mContext.registerReceiver(mWifiScanBroadcastReceiver, intentFilter);

			wifiScanBroadcastReceiverRegistered = true;
		}
	}

	private synchronized void unregisterWifiScanBroadcastReceiver () {
		if (wifiScanBroadcastReceiverRegistered) {
			Log.d(TAG, "unregisterReceiver WifiScanBroadcastReceiver");
			mContext.unregisterReceiver(mWifiScanBroadcastReceiver);
			wifiScanBroadcastReceiverRegistered = false;
		}
	}

	/**
	 * Reacts only to broadcasts that report a connected network; the SSID comparison is left to
	 * checkAndBroadcast.
	 */
	private class WifiChangeBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.d(TAG, "WifiChangeBroadcastReceiver: " + intent.toString());
			if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if(info.isConnected()) {
					checkAndBroadcast();
				}
			}
		}

	}

	/**
	 * Either branch sends a single WIFI_SCAN_COMPLETE and unregisters, so each accepted
	 * startWifiScan produces one event.
	 */
	private class WifiScanBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			Log.d(TAG, "WifiScanBroadcastReceiver: " + intent.toString());
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				Log.d(TAG, "WIFI_SCAN_COMPLETE - scan completed successfully");
				UtilsModule.fireEventToJs(UtilsModule.WIFI_SCAN_COMPLETE, "");
				unregisterWifiScanBroadcastReceiver();

			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// An intent without the extra counts as "not enabled" and ends the scan wait.
				int wifiStatus = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);


				//only send result if the WiFi is not enabled
				if (wifiStatus != WifiManager.WIFI_STATE_ENABLED) {
					Log.d(TAG, "WIFI_SCAN_COMPLETE - wifi state changed");
					UtilsModule.fireEventToJs(UtilsModule.WIFI_SCAN_COMPLETE, "");
					unregisterWifiScanBroadcastReceiver();
				}
			}
		}

	}

}
