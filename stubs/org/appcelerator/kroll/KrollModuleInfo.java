// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

/** Descriptive metadata of a module; the stand-in keeps its id. */
public class KrollModuleInfo {
	private final String id;

	public KrollModuleInfo(String name, String id, String guid, String version, String description, String author,
		String license, String copyright) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
