package com.quanetix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetix.android.ubjh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "johns_hopkins";
  public static final int VERSION_CODE = 2504;
  public static final String VERSION_NAME = "";
}
