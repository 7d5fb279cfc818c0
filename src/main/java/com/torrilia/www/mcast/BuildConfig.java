package com.torrilia.www.mcast;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrilia.www.mcast";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minsdk21";
  public static final int VERSION_CODE = 210020102;
  public static final String VERSION_NAME = "2.1.2";
}
