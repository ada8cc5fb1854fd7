// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.List;

/** A module proxy; also keeps the descriptions of the modules the app registers. */
public class KrollModule extends KrollProxy {
	private static final List<KrollModuleInfo> customModuleInfos = new ArrayList<>();

	public static synchronized void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfos.add(info);
	}

	public static synchronized List<KrollModuleInfo> getCustomModuleInfos() {
		return new ArrayList<>(customModuleInfos);
	}
}
