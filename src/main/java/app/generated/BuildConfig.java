package app.generated;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "6.2.0";
    public static final String APPLICATION_ID = "com.tordetix.android.uc";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 111;
}
