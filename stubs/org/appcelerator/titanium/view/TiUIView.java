// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

/** The native side of a view proxy. */
public class TiUIView {
	private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
	private View nativeView;

	public TiUIView(TiViewProxy proxy) {
	}

	public TiCompositeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public View getNativeView() {
		return nativeView;
	}

	protected void setNativeView(View view) {
		nativeView = view;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Empty here, unlike Titanium, which applies the properties.
	 */
	public void processProperties(KrollDict properties) {
	}
}
