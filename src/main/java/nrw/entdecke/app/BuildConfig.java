package nrw.entdecke.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "nrw.entdecke.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.5";
}
