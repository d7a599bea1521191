package com.syrovik.androidsdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.syrovik.androidsdk";
    public static final String BUILD_TYPE = "release";

    public static final String SDK_TYPE = "React Native";
    public static final String SDK_VERSION = "2.6.25";
    public static final String FLAVOR = "reactnative";
}
