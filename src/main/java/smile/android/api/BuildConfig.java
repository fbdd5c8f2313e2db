package smile.android.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "smile.android.api";
  @Deprecated
  public static final String APPLICATION_ID = "smile.android.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "m1";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from product flavor: m1
  public static final String DOCUMENTS_AUTHORITY = "nullsmile.ringotel.m1.documents";
  public static final boolean IS_RINGOTEL = false;
  public static final boolean IS_ITPHONE = false;
  public static final boolean IS_M1 = true;
  public static final boolean IS_RIDDL = false;
  public static final String SIP_DEFAULT_PORT = "443";
  public static final String SIP_DEFAULT_ADDRESS = "m1online.net";
  public static final boolean IS_BPX_CALL_TYPE = true;
  public static final boolean OVERLAY_CALL_WINDOWS = false;
  public static final int INCOMING_LINES = 2;
  public static final String GALLERY_NAME = "Mobile One";
  public static final boolean SCREENSHOT_PREVENT = false;
  public static final boolean SHARE_TO_EXTERNAL_STORE = true;
}
