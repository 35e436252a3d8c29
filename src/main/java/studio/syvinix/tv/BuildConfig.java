package studio.syvinix.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "studio.syvinix.tv";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.7";
    public static final int VERSION_CODE = 108;
    public static final String UPDATE_URL = "https://updates.example/tv/version.json";
}
