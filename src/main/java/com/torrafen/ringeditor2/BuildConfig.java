package com.torrafen.ringeditor2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
