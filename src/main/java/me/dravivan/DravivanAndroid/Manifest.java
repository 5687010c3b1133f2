/*
 * Exposes this package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package me.dravivan.DravivanAndroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="me.dravivan.DravivanAndroid.permission.C2D_MESSAGE";
    }
}
