package ru.cybetix.master;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.cybetix.master";
  public static final String BUILD_TYPE = "release";
  public static final String CRM_BASE_URL = "https://crm.example/api/";
  public static final String VERSION_NAME = "0.9.6-beta";
  public static final int VERSION_CODE = 21;
}
