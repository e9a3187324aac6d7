package uk.co.zenlerix.passwordsafe;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uk.co.example.free.passwordsafe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xPro";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "3.4.21";
}
