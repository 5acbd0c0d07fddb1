package com.syrovia.Sigue_En_LineaCom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
