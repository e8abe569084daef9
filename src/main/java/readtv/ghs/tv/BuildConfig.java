package readtv.ghs.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "readtv.ghs.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huanwang";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.9.2";
}
