package com.syvabex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvabex";
  public static final String BUILD_TYPE = "release";
  public static final String BRAZE_ANDROID_API_KEY = "YOUR_BRAZE_API_KEY";
  public static final String BRAZE_SDK_ENDPOINT = "sdk.fra-02.braze.eu";
  public static final int VERSION_CODE = 2000015849;
  public static final String VERSION_NAME = "5.05";
}
