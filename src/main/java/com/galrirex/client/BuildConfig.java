package com.galrirex.client;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
