package com.valvonia.cascaron;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valvonia.cascaron";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.0.27";
    public static final int VERSION_CODE = 47;
    public static final boolean FLACO_MODE = false;
}
