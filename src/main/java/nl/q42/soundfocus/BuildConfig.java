package nl.q42.soundfocus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nl.q42.soundfocus";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "RegularFullWifiPlayLog";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "1.99nFullWifi(WithPlayLog)";
  public static final boolean DUMMY_WIFI = false;
  public static final boolean FIX_COUNTRY_NL = false;
  public static final boolean SHOW_PLAY_LOG = true;
  public static final String FLAVOR_Fixed_Country = "Regular";
  public static final String FLAVOR_Wifi = "FullWifi";
  public static final String FLAVOR_PlayLog = "PlayLog";
}
