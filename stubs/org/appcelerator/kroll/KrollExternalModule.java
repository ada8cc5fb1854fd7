// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

/** The bootstrap of a native module that the JavaScript runtime loads. */
public interface KrollExternalModule {
	void bootstrap();
}
