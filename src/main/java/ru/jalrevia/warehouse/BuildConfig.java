package ru.jalrevia.warehouse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.jalrevia.warehouse";
  public static final String BUILD_TYPE = "release";
  public static final String APP_TITLE = "Склад Магадан";
  public static final String UPDATE_CHANNEL = "stable";
  public static final String BUILD_CHANNEL = "stable";
  public static final boolean FULL_VERSION = true;
  public static final boolean DEFAULT_TEST_SERVER = false;
  public static final boolean ALLOW_TEST_SERVER = true;
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.3.0";
}
