// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium.util;

import org.appcelerator.titanium.TiApplication;

/** Looks up resource ids in the app's R by "type.name". */
public class TiRHelper {
	public static int getApplicationResource(String path) throws ReflectiveOperationException {
		int dot = path.indexOf('.');
		String rClass = TiApplication.getInstance().getPackageName() + ".R$" + path.substring(0, dot);
		return Class.forName(rClass).getField(path.substring(dot + 1)).getInt(null);
	}
}
