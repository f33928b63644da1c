package com.htc.vr.permission.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.htc.vr.permission.client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.permission.client";
    public static final String LIBRARY_NAME = "wvr_permission_client";
    public static final String VR_VERSION = "4.4.0-u14 [Tue Mar 29 01:46:50 CST 2022]";
    public static final String AAR_BUILDTIME = "[Tue Mar 29 01:46:50 CST 2022]";
}
