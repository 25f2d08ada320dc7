// Stand-in for the Braze (Appboy) SDK's logger settings.
package com.appboy.support;

import android.util.Log;

public class AppboyLogger {
    public static void setLogLevel(int level) {
        Log.i("Appboy", "setLogLevel " + level);
    }
}
