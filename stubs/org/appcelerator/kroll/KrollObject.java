// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

/** The JavaScript side of a proxy, passed as "this" to callbacks. */
public class KrollObject {
}
