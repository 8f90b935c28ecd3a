package com.quameren.wrapper.thaicupid;

/** Generated from src/main/java-templates by templating-maven-plugin (AGP would generate this). */
public final class BuildConfig {
    public static final boolean DEBUG = "debug".equals("${android.buildType}");
    public static final String APPLICATION_ID = "${android.package}";
    public static final String BUILD_TYPE = "${android.buildType}";
    public static final int VERSION_CODE = ${android.versionCode};
    public static final String VERSION_NAME = "${android.versionName}";
}
