package top.fiss.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "top.fiss.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.43";
  public static final int VERSION_CODE = 143;
  public static final String API_BASE_URL = "https://api.example";
  public static final String API_FALLBACK_URL = "https://203.0.113.1";
}
