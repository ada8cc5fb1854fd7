package com.telmera.workplan.bluetooth;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Entry point in the native space of our module; it bootstraps the native side.
 */
public class TiModuleBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap() {
		// Delegates to the JNI method, which throws UnsatisfiedLinkError if its native library is
		// not loaded.
		nativeBootstrap();
	}

	/**
	 * Native bootstrap implementation.
	 */
	private native void nativeBootstrap();
}
