package com.telmera.workplan.utils;

/**
 * The Build Config class for the UTILS android module.
 */
public final class BuildConfig {
	/**
	 * TRUE if the library build is considered debug, otherwise FALSE.<br/><br/>
	 * Will be: {@code FALSE}
	 */
	public static final boolean DEBUG = false;

	/**
	 * The UTILS module library project's package name. Ex: "example.package.name".<br/><br/>
	 * Will be: {@code com.telmera.workplan.utils}
	 */
	public static final String LIBRARY_PACKAGE_NAME = "com.telmera.workplan.utils";

	/**
	 * The library project's module name.<br/><br/>
	 * Will be: {@code utils}
	 */
	public static final String TI_MODULE_NAME = "utils";

	/**
	 * The library project's module ID.<br/><br/>
	 * Will be: {@code com.telmera.workplan.utils}
	 */
	public static final String TI_MODULE_ID = "com.telmera.workplan.utils";

	/**
	 * The library project's module description.<br/><br/>
	 * Will be: {@code Utils module for android}
	 */
	public static final String TI_MODULE_DESCRIPTION = "Utils module for android";

	/**
	 * The library project's module version.<br/><br/>
	 * Will be: {@code 2.0.0}
	 */
	public static final String TI_MODULE_VERSION = "2.0.0";

	/**
	 * The library project's module License.<br/><br/>
	 * Will be: {@code Commercial}
	 */
	public static final String TI_MODULE_LICENSE = "Commercial";

	/**
	 * The library project's module copyright display string.
	 */
	public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2022 by Example Company";

	/**
	 * The library project's module developer name.
	 */
	public static final String TI_MODULE_AUTHOR = "Example Developer";

	/**
	 * The build type used for the library project.<br/><br/>
	 * Will be: {@code release}
	 */
	public static final String BUILD_TYPE = "release";
}
