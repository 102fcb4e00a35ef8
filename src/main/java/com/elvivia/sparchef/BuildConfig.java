package com.elvivia.sparchef;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
