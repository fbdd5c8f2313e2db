package smile.m1project;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "smile.m1project";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "m1";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "2.19.04";
  public static final String GALLERY_NAME = "Mobile One";
  public static final String DOCUMENTS_AUTHORITY = null + ".documents";
}
