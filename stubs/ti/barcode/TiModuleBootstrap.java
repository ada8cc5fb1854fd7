// Stand-in for the third-party Titanium module ti.barcode (see README.md): its bootstrap class, which
// WorkplanApplication loads by name. With no JavaScript engine, nothing calls bootstrap().
package ti.barcode;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
