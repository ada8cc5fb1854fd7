// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

import android.content.Context;

/** The JavaScript runtime of the app; here only a holder, as there is no engine. */
public abstract class KrollRuntime {
	private static KrollRuntime instance;
	private Context context;

	public static void init(Context context, KrollRuntime runtime) {
		runtime.context = context;
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}
}
