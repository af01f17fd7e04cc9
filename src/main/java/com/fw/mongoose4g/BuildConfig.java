package com.fw.mongoose4g;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fw.mongoose4g";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10330;
  public static final String VERSION_NAME = "1.3.30";
}
