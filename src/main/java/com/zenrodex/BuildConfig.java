package com.zenrodex;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenrodex.global";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "global";

    public static final boolean GLOBAL_EDITION = true;
    public static final String SITE_BASE = "https://project-site.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
