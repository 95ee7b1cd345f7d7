package ru.alratec.vpn;

/**
 * Constants set by the AGP Android plugin at build time.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.alratec.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.6.9";
}
