package com.quarenia.quarenia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quarenia.quarenia";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 50006;
    public static final String VERSION_NAME = "3.2.11";
}
