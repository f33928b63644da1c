package com.htc.vr.ime.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.ime.client";

  @Deprecated
  public static final String APPLICATION_ID = "com.htc.vr.ime.client";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 4004000;

  public static final String VERSION_NAME = "4.4.0-u14";

  public static final String VR_VERSION = "4.4.0-u14 [Tue Mar 29 01:46:50 CST 2022]";

  public static final String AAR_BUILDTIME = "[Tue Mar 29 01:46:50 CST 2022]";

  public static final String LIBRARY_NAME = "wvr_ime_client";
}
