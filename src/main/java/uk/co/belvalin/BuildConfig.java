package uk.co.belvalin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.belvalin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "belvalin";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "2.0.0-RC2";
  public static final String PRODUCT_NAME = "BelvaLin";
  public static final boolean PANEL_BUILD = false;
}
