// Stand-in for Play Games' status codes: the games stand-in fails with none of its own.
package com.google.android.gms.games;

public final class GamesClientStatusCodes {
    public static String getStatusCodeString(int code) {
        return "unknown status code: " + code;
    }
}
