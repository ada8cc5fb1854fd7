/*
 * Checks WebviewModule.upgrade on a WebViewProxy, and the WebView debugging switch. After each
 * call the main looper is idled, so work posted to the main thread finishes before the WebView is
 * inspected. The upgrade test reads the WebView settings and drives the chrome client's
 * database-quota and geolocation callbacks directly. It also calls the HostBridge JavaScript
 * interface the way the page would, and expects a messageFromWebApp event on the proxy.
 */
package com.telmera.workplan.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.WorkplanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ti.modules.titanium.ui.WebViewProxy;

@RunWith(RobolectricTestRunner.class)
public class WebviewModuleTest {
	private WebviewModule module;

	@Before
	public void startApp() {
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		module = new WebviewModule();
	}

	@Test
	public void upgradeSetsUpSettingsChromeClientAndHostBridge() throws Exception {
		WebViewProxy proxy = new WebViewProxy();
		module.upgrade(proxy);
		// Without idling, the settings and the chrome client might not be in place when the test
		// reads them.
		ShadowLooper.idleMainLooper();

		WebView webView = proxy.getWebView().getWebView();
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getDatabaseEnabled());
		assertFalse(settings.getBuiltInZoomControls());
		assertFalse(settings.supportZoom());
		assertFalse(settings.getUseWideViewPort());

		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		long[] quota = new long[1];
		// Arguments are quota 100, estimated size 300 and total quota 100; the test expects the
		// updater to receive 600.
		chrome.onExceededDatabaseQuota("https://app", "db", 100, 300, 100, newQuota -> quota[0] = newQuota);
		assertEquals(600, quota[0]);
		// Loading a page first gives the geolocation prompt a page to compare against: the page's
		// own origin is allowed, a different origin is refused.
		webView.loadUrl("https://app/index.html");
		boolean[] allowed = new boolean[2];
		chrome.onGeolocationPermissionsShowPrompt("https://app/", (origin, allow, retain) -> allowed[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("https://tracker.example/", (origin, allow, retain) -> allowed[1] = allow);
		assertTrue(allowed[0]);
		assertFalse(allowed[1]);

		// getJavascriptInterface is on ShadowWebView, hence the cast.
		Object bridge = ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("HostBridge");
		Events messages = Events.listen(proxy, "messageFromWebApp");
		((Bridge) bridge).sendMessage("hello");
		// The bridge fires the event on the proxy it was installed for, with the text under the
		// message key.
		assertEquals("hello", messages.await(1).get("message"));
	}

	@Test
	public void webViewDebuggingFollowsTheSwitch() {
		module.enableWebViewDebugging(true);
		// Idling lets the posted setting take effect before the check reads it back.
		ShadowLooper.idleMainLooper();
		assertTrue(module.isWebViewDebuggingEnabled());
		module.enableWebViewDebugging(false);
		assertFalse(module.isWebViewDebuggingEnabled());
	}
}
