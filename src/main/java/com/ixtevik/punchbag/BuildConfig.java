package com.ixtevik.punchbag;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
