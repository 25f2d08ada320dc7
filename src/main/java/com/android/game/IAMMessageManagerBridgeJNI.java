package com.android.game;

/**
 * The engine's bridge for in-app messages and cloud saves; the engine implements these.
 */
public class IAMMessageManagerBridgeJNI {
    public static native void cloudContinueOverwrite();
    public static native void cloudCancelOverwrite();

    /**
     * Asks the engine how to handle an in-app message about to be displayed. Returns one of the
     * ordinals BrazeManager.getPreferenceNow, getPreferenceLater and getPreferenceDiscard give.
     */
    public static native int getInAppMessageDisplayPreference();
}
