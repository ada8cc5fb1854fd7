package bencoding.utterance;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "bencoding.utterance";
    public static final String BUILD_TYPE = "release";
    // Fields from module
    public static final String TI_MODULE_ID = "bencoding.utterance";
    public static final String TI_MODULE_VERSION = "2.0.0";
    public static final String TI_MODULE_DESCRIPTION = "Android Text to Speech and Speech to Text for Titanium Mobile";
    public static final String TI_MODULE_NAME = "utterance";
    public static final String TI_MODULE_AUTHOR = "Alex Sample";
    public static final String TI_MODULE_LICENSE = "Apache 2.0";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2014 by Alex Sample(asample)";
}
