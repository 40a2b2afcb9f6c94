package com.talbero.app.navis;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talbero.app.navis";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sideload";
    public static final int VERSION_CODE = 10501;
    public static final String VERSION_NAME = "1.5.1";
    public static final boolean DEBUG = false;
    public static final boolean SELF_UPDATE_ENABLED = true;
}
