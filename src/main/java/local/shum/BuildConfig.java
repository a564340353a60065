package local.shum;

final class BuildConfig {
  static final String ORIGIN = System.getProperty("shum.origin", "https://203.0.113.10/shum/");
  static final boolean NATIVE_UI = true;
  static final int VERSION_CODE = 49;
}
