package com.selvarel.traid.customers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.selvarel.traid.customers";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.4.8";
  public static final int VERSION_CODE = 108;
  public static final String CUSTOMER_ORIGIN = "https://customer-origin.example";
}
