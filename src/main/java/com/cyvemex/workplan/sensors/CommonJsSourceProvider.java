/*
 * Serves the module's bundled JavaScript to the Kroll runtime, reading each script as an asset
 * under Resources/ and the module id.
 */
package com.cyvemex.workplan.sensors;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {

	@Override
	public String getSourceCode() {
		return getSourceCode(BuildConfig.TI_MODULE_ID);
	}

	@Override
	public String getSourceCode(String path) {
		// A path of "${moduleid}/" plus the id is read as the bare id, the main script.
		if (path.equals("${moduleid}/" + BuildConfig.TI_MODULE_ID)) {
			path = BuildConfig.TI_MODULE_ID;
		}
		return KrollAssetHelper.readAsset("Resources/" + BuildConfig.TI_MODULE_ID + "/" + path + ".js");
	}
}
