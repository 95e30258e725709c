package com.solrarix.iot.homepro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrarix.iot.homepro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1054;
  public static final String VERSION_NAME = "1.0.3.2";
  public static final int LOG_LEVEL = 0;
}
