// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

/** A proxy that JavaScript holds for a view, which it makes on demand. */
public abstract class TiViewProxy extends KrollProxy {
	private TiUIView view;

	public abstract TiUIView createView(Activity activity);

	/** Makes the view now, if there is none yet, and applies the proxy's properties to it. */
	public TiUIView forceCreateView() {
		if (view == null) {
			view = createView(getActivity());
			view.processProperties(properties);
		}
		return view;
	}

	public TiUIView peekView() {
		return view;
	}
}
