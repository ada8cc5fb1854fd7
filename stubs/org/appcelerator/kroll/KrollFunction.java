// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

import java.util.HashMap;

/** A JavaScript function handed to native code. */
public interface KrollFunction {
	Object call(KrollObject thisObject, Object[] args);

	/** Without a JavaScript thread to post to, the call runs at once. */
	default void callAsync(KrollObject thisObject, HashMap args) {
		call(thisObject, new Object[] { args });
	}
}
