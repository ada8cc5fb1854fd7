package com.cyvemex.workplan.sensors;

import org.appcelerator.kroll.KrollExternalModule;

/** Bootstrapper that hands module start-up over to native code. */
public class TiModuleBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		// All start-up work happens in native code. This class only forwards the call.
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
