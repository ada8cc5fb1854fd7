// Stand-in for the third-party Titanium module firebase.core (see README.md): its bootstrap class, which
// WorkplanApplication loads by name. With no JavaScript engine, nothing calls bootstrap().
package firebase.core;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
