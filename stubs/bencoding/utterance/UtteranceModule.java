// Stand-in for the third-party Titanium module bencoding.utterance (see README.md): only the onAppCreate hook
// that WorkplanApplication calls; the module's own work is not part of this project.
package bencoding.utterance;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class UtteranceModule extends KrollModule {
	public static void onAppCreate(TiApplication app) {
	}
}
