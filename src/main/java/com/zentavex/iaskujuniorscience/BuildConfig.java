package com.zentavex.iaskujuniorscience;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
