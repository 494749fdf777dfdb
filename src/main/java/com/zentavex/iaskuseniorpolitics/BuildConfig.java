package com.zentavex.iaskuseniorpolitics;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
