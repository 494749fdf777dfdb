package com.zentavex.iaskuseniorchemistry;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
