// Stand-in for the third-party Titanium module ti.crashlytics (see README.md): only the onAppCreate hook
// that WorkplanApplication calls; the module's own work is not part of this project.
package ti.crashlytics;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TitaniumCrashlyticsModule extends KrollModule {
	public static void onAppCreate(TiApplication app) {
	}
}
