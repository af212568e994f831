package com.lanbevo.citypizza.CityPizza;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanbevo.citypizza.CityPizza.genuino";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "genuino";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "1.5";
}
