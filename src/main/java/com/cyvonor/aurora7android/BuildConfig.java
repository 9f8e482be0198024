package com.cyvonor.aurora7android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvonor.aurora7android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 42243;
  public static final String VERSION_NAME = "0.0.16";
}
