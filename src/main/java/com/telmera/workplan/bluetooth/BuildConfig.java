package com.telmera.workplan.bluetooth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.telmera.workplan.bluetooth";
    public static final String BUILD_TYPE = "release";
    // Fields from module project
    public static final String TI_MODULE_DESCRIPTION = "WorkPlanBluetooth";
    public static final String TI_MODULE_LICENSE="Proprietary";
    public static final String TI_MODULE_COPYRIGHT="Copyright (c) 2023 by Example Vendor";
    public static final String TI_MODULE_ID="com.telmera.workplan.bluetooth";
    public static final String TI_MODULE_AUTHOR="Example Vendor";
    public static final String TI_MODULE_VERSION="1.0.0";
    public static final String TI_MODULE_NAME="WorkPlanBluetooth";
}
