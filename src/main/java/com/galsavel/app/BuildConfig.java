package com.galsavel.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.callpro.ai";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 10055;
  public static final String VERSION_NAME = "1.1.55";
  public static final String SUPABASE_URL = "https://project-ref.supabase.example";
  public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
  public static final String UPDATE_TAG = "android-latest";
}
