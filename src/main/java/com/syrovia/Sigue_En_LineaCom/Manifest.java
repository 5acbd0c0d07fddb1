/*
 * Holds the maps-receive permission name as a constant string.
 */
package com.syrovia.Sigue_En_LineaCom;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.google.android.providers.gsf.permission.MAPS_RECEIVE";
    }
}
