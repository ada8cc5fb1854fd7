/*
 * Starts the app the way Android would and calls one method on each of four modules, printing the
 * results instead of asserting them. The launcher activity is taken from the package's launch
 * intent, so it follows whatever the manifest declares. After launch the test prints the app's
 * name and version, the number of external modules registered with the runtime, and the root
 * activity. PRINT_EVENT is attached to the sensors, bluetooth and web view proxies, so any event
 * they fire appears in the output.
 */
package com.cyvemex.workplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cyvemex.workplan.sensors.WorkPlanSensorsModule;
import com.telmera.workplan.bluetooth.WorkPlanBluetoothModule;
import com.telmera.workplan.utils.UtilsModule;
import com.telmera.workplan.webview.Bridge;
import com.telmera.workplan.webview.WebviewModule;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ti.modules.titanium.ui.WebViewProxy;

/**
 * The README's start: Robolectric starts the manifest's application and launcher activity as
 * Android would, then this does what the app's JavaScript does with the four modules.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkplanStart {
	/**
	 * fireEvent passes the event data as the only argument, so args[0] is what gets printed; the
	 * return value is ignored.
	 */
	private static final KrollFunction PRINT_EVENT = (self, args) -> {
		System.out.println("  event -> " + args[0]);
		return null;
	};

	@Test
	public void start() throws Exception {
		WorkplanApplication app = (WorkplanApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Loading the class by name from the intent means the test names no activity class itself.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The cast assumes the application installed a V8Runtime as the KrollRuntime instance;
		// anything else throws ClassCastException.
		System.out.println(app.getAppProperties().get("name") + " " + app.getAppProperties().get("version") + " started: "
			+ ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().size() + " modules, root activity "
			+ TiApplication.getAppRootOrCurrentActivity().getClass().getSimpleName());

		// Modules are created after launch, because each proxy takes the current activity in its
		// constructor.
		UtilsModule utils = new UtilsModule();
		System.out.println("utils.getPackageName() -> " + utils.getPackageName());

		WorkPlanSensorsModule sensors = new WorkPlanSensorsModule();
		sensors.addEventListener(WorkPlanSensorsModule.EVENT_ON_SENSOR_CHANGED, PRINT_EVENT);
		System.out.println("sensors.openSensor(gyroscope) -> " + sensors.openSensor(WorkPlanSensorsModule.SENSOR_TYPE_GYROSCOPE,
			WorkPlanSensorsModule.SENSOR_DELAY_UI, 0));

		WorkPlanBluetoothModule bluetooth = new WorkPlanBluetoothModule();
		// The listener goes on before connecting, so state changes fired during the call are
		// printed.
		bluetooth.addEventListener("connectionStateChanged", PRINT_EVENT);
		System.out.println("bluetooth.connectToDevice(SPP) -> "
			+ bluetooth.connectToDevice("00:11:22:AA:BB:CC", "connectionTypeBluetoothClassicSpp"));
		System.out.println("bluetooth.disconnectFromDevice() -> " + bluetooth.disconnectFromDevice("00:11:22:AA:BB:CC"));

		WebviewModule webview = new WebviewModule();
		WebViewProxy webViewProxy = new WebViewProxy();
		webViewProxy.addEventListener("messageFromWebApp", PRINT_EVENT);
		webview.upgrade(webViewProxy);
		// Idling runs the upgrade's main-thread work, so the WebView and its HostBridge exist
		// before they are used.
		ShadowLooper.idleMainLooper();
		WebView webView = webViewProxy.getWebView().getWebView();
		// Calling the bridge directly stands in for the page's script, and the listener prints the
		// resulting messageFromWebApp event.
		System.out.println("webview.upgrade(): the web page calls HostBridge.sendMessage(\"hello\")");
		((Bridge) shadowOf(webView).getJavascriptInterface("HostBridge")).sendMessage("hello");
	}
}
