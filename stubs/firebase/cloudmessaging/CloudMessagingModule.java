// Stand-in for the third-party Titanium module firebase.cloudmessaging (see README.md): only the onAppCreate hook
// that WorkplanApplication calls; the module's own work is not part of this project.
package firebase.cloudmessaging;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class CloudMessagingModule extends KrollModule {
	public static void onAppCreate(TiApplication app) {
	}
}
