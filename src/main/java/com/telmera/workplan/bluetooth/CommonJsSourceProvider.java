/*
 * Supplies the module's CommonJS source from packaged assets at Resources/<module id>/<id>.js.
 */
package com.telmera.workplan.bluetooth;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    @Override
    public String getSourceCode() {
        return getSourceCode(BuildConfig.TI_MODULE_ID);
    }

    @Override
    public String getSourceCode(String id) {
        String moduleId = BuildConfig.TI_MODULE_ID;
        // The placeholder id maps to the real module id, so this id and the no-argument call both
        // read Resources/com.telmera.workplan.bluetooth/com.telmera.workplan.bluetooth.js.
        if (id.equals("${moduleid}/com.telmera.workplan.bluetooth")) {
            id = moduleId;
        }
        final StringBuilder path = new StringBuilder();
        path.append("Resources/");
        path.append(moduleId);
        path.append('/');
        path.append(id);
        path.append(".js");
        return KrollAssetHelper.readAsset(path.toString());
    }
}
