/*
 * Exposes the application's custom permission name as a compile-time string constant.
 */
package com.valdano.captainplanet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valdano.captainplanet.permission.C2D_MESSAGE";
    }
}
