package com.selverel.hairtracker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.selverel.hairtracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";

  public static final String LIBRARY_NAME = "MFETFHairTracking";

  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.selverel.hairtracker";
}
