package com.zentavex.iaskuseniorhistory;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
