package com.taldavik.distribution;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldavik.distribution";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 220232;
  public static final String VERSION_NAME = "22.0.2.32";
}
