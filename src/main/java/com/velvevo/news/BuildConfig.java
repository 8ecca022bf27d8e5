package com.velvevo.news;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
