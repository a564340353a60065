package local.shum;

final class BuildConfig {
  static final String ORIGIN = "https://203.0.113.1/shum/";
  static final boolean NATIVE_UI = true;
  static final int VERSION_CODE = 49;
}
