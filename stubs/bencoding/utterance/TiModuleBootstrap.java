// Stand-in for the third-party Titanium module bencoding.utterance (see README.md): its bootstrap class, which
// WorkplanApplication loads by name. With no JavaScript engine, nothing calls bootstrap().
package bencoding.utterance;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
