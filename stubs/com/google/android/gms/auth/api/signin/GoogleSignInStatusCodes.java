// Stand-in for Play services' sign-in status codes (those the stand-in uses).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int code) {
        return code == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED"
                : code == SIGN_IN_CANCELLED ? "SIGN_IN_CANCELLED" : "unknown status code: " + code;
    }
}
