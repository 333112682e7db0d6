package com.norbezo.chiveon;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
