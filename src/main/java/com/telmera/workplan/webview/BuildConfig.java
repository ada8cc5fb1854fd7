package com.telmera.workplan.webview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.telmera.workplan.webview";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_ID = "com.telmera.workplan.webview";
  public static final String TI_MODULE_NAME = "webview";
  public static final String TI_MODULE_VERSION = "1.0.0";
  public static final String TI_MODULE_AUTHOR = "Example Author";
  public static final String TI_MODULE_DESCRIPTION = "A module that upgrades a Titanium webview to support native features that Titanium does not yet support.";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2023 by Example Author";
  public static final String TI_MODULE_LICENSE = "Specify your license";
}
