package com.zalsatix.AlJarasTV;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalsatix.AlJarasTV";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vlcPlayer";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "8.113";
  // Fields from build type: release
  public static final boolean debuggable = false;
}
