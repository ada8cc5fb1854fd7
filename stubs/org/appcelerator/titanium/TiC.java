// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium;

/** Property names. */
public class TiC {
	public static final String PROPERTY_LAYOUT = "layout";
	public static final String PROPERTY_MESSAGE = "message";
}
