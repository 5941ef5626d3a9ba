package com.pellador.flutter_image_utilities;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.pellador.flutter_image_utilities";
  public static final String BUILD_TYPE = "debug";
}
