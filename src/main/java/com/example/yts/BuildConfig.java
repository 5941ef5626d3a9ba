package com.example.yts;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ciyun.englishts.flutter";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20231018;
  public static final String VERSION_NAME = "1.6.2";
}
