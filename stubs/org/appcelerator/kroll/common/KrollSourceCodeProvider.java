// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll.common;

/** Gives the CommonJS source of a module's scripts. */
public interface KrollSourceCodeProvider {
	String getSourceCode();

	String getSourceCode(String path);
}
