package com.fenbedor.native_flutter_proxy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.fenbedor.native_flutter_proxy";
  public static final String BUILD_TYPE = "debug";
}
