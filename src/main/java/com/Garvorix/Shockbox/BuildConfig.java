package com.Garvorix.Shockbox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
