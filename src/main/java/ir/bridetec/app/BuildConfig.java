package ir.bridetec.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ir.bridetec.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final String APP_TYPE = "android-direct";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.2";
    public static final String SITE_URL = "https://app-portal.example";
    public static final boolean DEBUG = false;
    public static final String BAZAAR_RSA_PUBLIC_KEY = "";
}
