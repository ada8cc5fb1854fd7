// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package ti.modules.titanium.ui.widget.webview;

import android.webkit.WebView;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

/** Ti.UI.WebView's view: a real android.webkit.WebView. */
public class TiUIWebView extends TiUIView {
	public TiUIWebView(TiViewProxy proxy) {
		super(proxy);
		setNativeView(new WebView(proxy.getActivity()));
	}

	public WebView getWebView() {
		return (WebView) getNativeView();
	}
}
