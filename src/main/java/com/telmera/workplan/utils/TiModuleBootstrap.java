package com.telmera.workplan.utils;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * A Titanium Kroll module bootstrapper for the utils Android module.
 */
public class TiModuleBootstrap implements KrollExternalModule {
	/**
	 * Native setup runs through the JNI method, which a loaded native library must provide.
	 */
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
