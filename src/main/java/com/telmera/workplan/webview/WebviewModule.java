package com.telmera.workplan.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

import ti.modules.titanium.ui.WebViewProxy;
import ti.modules.titanium.ui.widget.webview.TiUIWebView;
import ti.modules.titanium.ui.widget.webview.TiWebChromeClient;

@Kroll.module(name="Webview", id="com.telmera.workplan.webview")
public class WebviewModule extends KrollModule {

  // Standard Debugging variables
  private static final String LCAT = "WebviewModule";
  private static final boolean DBG = TiConfig.LOGD;

  private static boolean webContentsDebuggingEnabled = false;

  @Kroll.onAppCreate
  public static void onAppCreate(TiApplication _app) {
    Log.d(LCAT, "inside onAppCreate");
  }

  /**
   * upgrade. Upgrades a native Ti Webview.
   *
   * This function adds a webChromeClient for database quota and geolocation permissions,
   * and a javascript bridge between the native and js area.
   *
   * @kroll.method
   */
  @Kroll.method
  public void upgrade(final WebViewProxy webViewProxy) {
    // WebView and its settings must be touched on the UI thread. upgrade therefore returns before
    // the view is changed.
    TiApplication.getAppCurrentActivity().runOnUiThread(new Runnable() {
      @Override()
      public void run() {
        webViewProxy.setActivity(TiApplication.getAppRootOrCurrentActivity());

        // Creates the native view now, so getWebView can return it before the proxy is shown.
        webViewProxy.forceCreateView();

        TiUIWebView webView = webViewProxy.getWebView();

        // If there is still no view, nothing is changed and no error is reported.
        if (webView != null) {
          Log.d(LCAT, "upgrading web view");
          WebView wv = webView.getWebView();
          WebSettings webSettings = wv.getSettings();

          Context context = webViewProxy.getActivity().getApplicationContext();

          webSettings.setDatabaseEnabled(true);
          // getDir adds the "app_" prefix, giving the private directory app_database.
          webSettings.setDatabasePath(context.getDir("database", Context.MODE_PRIVATE).getPath());
          webSettings.setGeolocationEnabled(true);

          // Disable zooming
          webSettings.setUseWideViewPort(false);
          webSettings.setBuiltInZoomControls(false);
          webSettings.setSupportZoom(false);


          wv.setWebChromeClient(new TiWebChromeClient(webView) {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
              // Grants twice the estimate, e.g. 5 MB estimated gives a 10 MB quota; the current
              // quota is ignored.
              long newQuota = estimatedSize * 2;
              quotaUpdater.updateQuota(newQuota);
            }

            // Only the origin of the page that the web view shows gets the location, not a frame of another origin.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
              // With no URL, String.valueOf yields "null", which has no scheme or authority, so no
              // real origin matches. Authority includes the port. The final false means the answer
              // is not remembered.
              Uri page = Uri.parse(String.valueOf(wv.getUrl()));
              Uri asking = Uri.parse(origin);
              callback.invoke(origin, TextUtils.equals(page.getScheme(), asking.getScheme())
                  && TextUtils.equals(page.getAuthority(), asking.getAuthority()), false);
            }
          });

          // Page script reaches Bridge under this name; only its @JavascriptInterface methods are
          // callable.
          wv.addJavascriptInterface(new Bridge(webViewProxy), "HostBridge");
          Log.d(LCAT, "upgrading web view finished");
        }
      }
    });
  }

  /**
   * isWebViewDebuggingEnabled. Check if WebView Debugging is enabled on the connected device WebView.
   *
   * @return boolean of the status of the enablement
   *
   * @kroll.getProperty
   */
  @Kroll.getProperty
  public boolean isWebViewDebuggingEnabled() {
    // Reflects the last value applied on KitKat or later, not the device's state; false until
    // then.
    return webContentsDebuggingEnabled;
  }

  /**
   * enableWebViewDebugging. Enables web view debugging so you can attach Chrome browser to remote debug the webview.
   * Action must be done before being called to remote debug the app.
   *
   * @param value indicates whether we should enable or disable
   *
   * @kroll.method
   */
  @Kroll.method
  public void enableWebViewDebugging(final boolean value) {
    // Below KitKat the call is skipped and the flag stays unchanged. The setting is process-wide,
    // like the static flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webContentsDebuggingEnabled = value;
      TiApplication.getAppCurrentActivity().runOnUiThread(new Runnable() {
        @Override()
        public void run() {
          WebView.setWebContentsDebuggingEnabled(value);
        }
      });
    }
  }
}
