package com.cyvemex.workplan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cyvemex.workplan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.38.17";
  public static final int VERSION_CODE = 43817;
}
