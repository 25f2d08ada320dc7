/*
 * Creates an OpenGL ES 2.0 GLSurfaceView whose renderer callbacks and touches go straight to the
 * native engine in SensorGraphJNI. It then initializes the engine with the app's assets and wires
 * up the managers in a fixed order. After that it only forwards events: lifecycle steps go to the
 * view, the engine and the Google Play manager, activity results to the store and Google Play
 * managers, permission results to PermissionsManager, and every key press and release to the
 * engine.
 */
package com.android.game;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game: shows the engine's GL view, loads the engine and hands this activity to every
 * manager. The engine reaches the managers through their static methods.
 */
public class GameActivity extends Activity {
    static final String TAG = "GameActivity";
    /**
     * Set in onCreate to each newly created activity, so static code reaches the latest one.
     */
    public static GameActivity INSTANCE = null;
    public GLSurfaceView mView;

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;

        mView = new GLSurfaceView(this);
        // Asks for an ES 2.0 context; GLSurfaceView accepts this call only before setRenderer.
        mView.setEGLContextClientVersion(2);
        // These callbacks run on the view's GL thread, not the UI thread, so the engine's surface
        // and draw calls all come from that thread.
        mView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                SensorGraphJNI.surfaceCreated();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                SensorGraphJNI.surfaceChanged(width, height);
            }

            public void onDrawFrame(GL10 gl) {
                SensorGraphJNI.drawFrame();
            }
        });
        mView.setOnTouchListener(new View.OnTouchListener() {
            // The engine learns only that a touch happened, with no coordinates or action.
            // Returning true claims the gesture, so its later events arrive here too.
            public boolean onTouch(View view, MotionEvent event) {
                SensorGraphJNI.touch();
                return true;
            }
        });
        setContentView(mView);

        SensorGraphJNI.init(getAssets());

        BBAdManager.sharedManager().setContext(this);
        CPAlertDialog.setMainActivity(this);
        if (AmplitudeManager.ENABLED) AmplitudeManager.setContext(this);
        if (BrazeManager.ENABLED) BrazeManager.setContext(this);
        if (PermissionsManager.ENABLED) PermissionsManager.sharedManager().setContext(this);
        // Before sign-in, which may set up the store at once (IabManager.onSignedIn).
        if (IabManager.ENABLED) IabManager.setMainActivity(this);
        if (KGooglePlayManager.ENABLED) {
            KGooglePlayManager.setContext(this);
            KGooglePlayManager.sharedManager().onCreate(savedInstanceState);
            KGooglePlayManager.sharedManager().init();
        }
        // The store setup starts only after the Google Play manager has been initialized.
        if (IabManager.ENABLED) IabManager.sharedManager().setup();

        // PlatformUtils.generateShareImage writes into this folder.
        new File(getCacheDir(), "share").mkdirs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (KGooglePlayManager.ENABLED) KGooglePlayManager.sharedManager().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view's GL thread resumes before the engine does, and onPause stops the engine before
        // the view, in reverse order.
        mView.onResume();
        SensorGraphJNI.resume();
        if (KGooglePlayManager.ENABLED) KGooglePlayManager.sharedManager().onResume();
    }

    @Override
    protected void onPause() {
        SensorGraphJNI.pause();
        mView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (IabManager.ENABLED) IabManager.sharedManager().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both managers, whatever its request code.
        if (IabManager.ENABLED) IabManager.sharedManager().onActivityResult(requestCode, resultCode, data);
        if (KGooglePlayManager.ENABLED) KGooglePlayManager.sharedManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsManager.sharedManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A press reaches the engine as state 1 with value 1, and a release as 0 with 0. Returning
        // true without calling super skips the system's default key handling, Back included.
        SensorGraphJNI.keyChanged(keyCode, 1, 1f);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        SensorGraphJNI.keyChanged(keyCode, 0, 0f);
        return true;
    }

    /**
     * The language codes of PermissionsManager's tables: Chinese as "zhs" or "zht", Portuguese of
     * Brazil as "pt-BR", any other language its own code.
     */
    public String getCurrentLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // For example, zh-Hant, zh-TW, zh-HK or zh-MO give "zht" and zh-CN gives "zhs". getScript
        // is empty when the locale has no script, so the country then decides.
        if (language.equals("zh")) {
            boolean traditional = locale.getScript().equals("Hant") || country.equals("TW") || country.equals("HK") || country.equals("MO");
            return traditional ? "zht" : "zhs";
        }
        // pt-PT falls through and gives "pt", like any other language.
        if (language.equals("pt") && country.equals("BR")) {
            return "pt-BR";
        }
        return language;
    }

    public void onPermissionsAccepted() {
        PermissionsManager.confirmPermissions();
    }
}
