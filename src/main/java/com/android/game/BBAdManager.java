/*
 * Holds a lazily created shared instance and a static activity reference set by setContext; it
 * defines no other behavior.
 */
package com.android.game;

public class BBAdManager {
    static String TAG = "BBAdManager";
    static BBAdManager INSTANCE = null;
    static GameActivity MAIN_INSTANCE = null;

    public static BBAdManager sharedManager() {
        INSTANCE = (INSTANCE != null) ? INSTANCE : new BBAdManager();

        return INSTANCE;
    }

    BBAdManager() {
    }

    public void setContext(GameActivity context) {
        MAIN_INSTANCE = context;
    }
}
