// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package ti.modules.titanium.ui;

import android.app.Activity;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

import ti.modules.titanium.ui.widget.webview.TiUIWebView;

/** The proxy of Ti.UI.WebView. */
public class WebViewProxy extends TiViewProxy {
	@Override
	public TiUIView createView(Activity activity) {
		return new TiUIWebView(this);
	}

	public TiUIWebView getWebView() {
		return (TiUIWebView) peekView();
	}
}
