package com.arcsoft.magicshotstudio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
