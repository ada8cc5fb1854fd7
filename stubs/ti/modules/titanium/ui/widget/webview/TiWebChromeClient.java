// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package ti.modules.titanium.ui.widget.webview;

import android.webkit.WebChromeClient;

/** The chrome client of a Ti.UI.WebView. */
public class TiWebChromeClient extends WebChromeClient {
	public TiWebChromeClient(TiUIWebView webView) {
	}
}
