package com.example.aigo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
