/*
 * Declares the Java entry points of the native "game" library for drawing, setup, surface
 * lifecycle and key input. Only touch has a Java body, and it only logs.
 */
package com.android.game;

import android.content.res.AssetManager;
import android.util.Log;

public class SensorGraphJNI {
    static final String TAG="CaptainPlanet";
    public static native void drawFrame();
    public static native void init(AssetManager mgr);
    public static native void surfaceCreated();
    public static native void surfaceChanged(int w, int h);
    public static native void pause();
    public static native void resume();
    public static native void keyChanged(int key, int pressed, float value);
    
    public static void touch()
    {
    	Log.i(TAG, "SensorGraphJNI::touch");
    }

    
    static {
        // Runs once when the class is first used, so the natives are bound before any call.
        System.loadLibrary("game");
    }
}
