// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium.util;

/** Conversions of JavaScript values. */
public class TiConvert {
	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	/** 0 for null; a string is parsed. */
	public static int toInt(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}
}
