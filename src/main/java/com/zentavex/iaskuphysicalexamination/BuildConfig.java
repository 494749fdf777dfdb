package com.zentavex.iaskuphysicalexamination;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
