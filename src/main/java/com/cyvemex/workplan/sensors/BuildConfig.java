package com.cyvemex.workplan.sensors;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.cyvemex.workplan.sensors";
    public static final String BUILD_TYPE = "release";
    public static final String TI_MODULE_ID = "com.cyvemex.workplan.sensors";
    public static final String TI_MODULE_NAME = "WorkPlanSensors";
    public static final String TI_MODULE_VERSION = "3.0.0";
    public static final String TI_MODULE_DESCRIPTION = "WorkPlanSensors";
    public static final String TI_MODULE_AUTHOR = "Example Vendor";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2016 Example Vendor";
    public static final String TI_MODULE_LICENSE = "Propritary";
}
