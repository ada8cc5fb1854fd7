package com.cyvemex.workplan;

import java.security.Permission;

/** Turns System.exit into a SecurityException, so code that ends the process can run in a test. */
public final class ExitBlocker extends SecurityManager {
	/** Returns the security manager to put back afterwards. */
	public static SecurityManager install() {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new ExitBlocker());
		return previous;
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	}
}
