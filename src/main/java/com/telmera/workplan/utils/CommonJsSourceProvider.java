package com.telmera.workplan.utils;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Source code provider used by Titanium Kroll to bootstrap commonJS modules.
 */
public class CommonJsSourceProvider implements KrollSourceCodeProvider {
	public String getSourceCode() {
		return getSourceCode("com.telmera.workplan.utils");
	}

	public String getSourceCode(String scriptPath) {
		String filename = "com.telmera.workplan.utils";
		// The placeholder module path maps to the module's main script, the same one the
		// no-argument overload loads.
		if (scriptPath.equals("${moduleid}/com.telmera.workplan.utils")) {
			scriptPath = filename;
		}
		// For example, "foo" becomes "Resources/com.telmera.workplan.utils/foo.js".
		scriptPath = "Resources/com.telmera.workplan.utils/" + scriptPath + ".js";
		return KrollAssetHelper.readAsset(scriptPath);
	}
}
