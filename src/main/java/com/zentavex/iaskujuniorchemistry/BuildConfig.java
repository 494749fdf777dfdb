package com.zentavex.iaskujuniorchemistry;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
