package com.telmera.workplan.webview;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Provides the module's CommonJS source code from the module's asset directory.
 */
public class CommonJsSourceProvider implements KrollSourceCodeProvider {
  
  @Override
  public String getSourceCode() {
    // The package name is not the "${moduleid}/..." id, so it is used directly as the file name.
    // That gives the same main file path.
    return getSourceCode(BuildConfig.LIBRARY_PACKAGE_NAME);
  }

  /**
   * Returns the source code for the given id, read from "Resources/<module id>/<id>.js".
   * The id "${moduleid}/com.telmera.workplan.webview" maps to the module's main file.
   */
  @Override
  public String getSourceCode(String id){
    // Example: id "lib/util" reads "Resources/com.telmera.workplan.webview/lib/util.js".
    String fileName = "com.telmera.workplan.webview";

    if(! id.equals("${moduleid}/com.telmera.workplan.webview")){
      fileName = id;
    }

    return KrollAssetHelper.readAsset("Resources/com.telmera.workplan.webview/" + fileName + ".js");
  }
}
