package com.elrebex.shoppic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elrebex.shoppic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oppo";
  public static final int VERSION_CODE = 213;
  public static final String VERSION_NAME = "2.1.3";
  public static final boolean LOG_DEBUG = false;
}
