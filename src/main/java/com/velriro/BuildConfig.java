package com.velriro;

/** Constants generated at build time. */
public final class BuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0.0";

  public static final String APPLICATION_ID = "com.velriro";

  public static final String APP_DISPLAY_NAME = "Hoshizora";

  public static final boolean DEBUG = false;
}
