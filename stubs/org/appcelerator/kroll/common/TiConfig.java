// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll.common;

/** Build-time logging switches. */
public class TiConfig {
	public static boolean LOGD = false;
}
