/*
 * Checks the launch paths into the game activity. A normal launch registers the activity with
 * every manager's static slot, sets its view, and starts the engine. The same launch creates the
 * sign-in client and the share folder and forwards key presses to the engine. A leanback launch
 * resolves to the TV activity. A notification tap opens the game activity and finishes itself.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GameActivityTest extends GameTest {
    @Test
    public void startsTheGame() throws Exception {
        GameActivity activity = start();

        // Each manager keeps its own static reference to the activity, and all of them must point
        // at the instance just started.
        assertSame(activity, GameActivity.INSTANCE);
        assertSame(activity, CPAlertDialog.getMainActivity());
        assertSame(activity, IabManager.getMainActivity());
        assertSame(activity, AmplitudeManager.MAIN_INSTANCE);
        assertSame(activity, BrazeManager.MAIN_INSTANCE);
        assertSame(activity, PermissionsManager.MAIN_INSTANCE);
        assertSame(activity, BBAdManager.MAIN_INSTANCE);
        // The activity's own view field must be the view actually set as its content.
        assertSame(activity.mView, shadowOf(activity).getContentView());
        assertTrue(engine().contains("SensorGraphJNI.init assets"));
        assertTrue(engine().contains("SensorGraphJNI.resume"));
        assertTrue(KGooglePlayManager.sharedManager().mGoogleSignInClient != null);
        // The share folder under the cache dir is created at start.
        assertTrue(new java.io.File(activity.getCacheDir(), "share").isDirectory());

        // A press and a release of the left d-pad key follow, and each is forwarded to the engine
        // as a separate call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // The call carries key code 21 (KEYCODE_DPAD_LEFT), a down flag of 1, and a value of 1.0;
        // the release sends 0 and 0.0.
        assertTrue(engine().contains("SensorGraphJNI.keyChanged 21 1 1.0"));
        assertTrue(engine().contains("SensorGraphJNI.keyChanged 21 0 0.0"));
    }

    @Test
    public void startsOnATv() throws Exception {
        // The leanback intent resolves through the manifest, and start casts the result, so the TV
        // activity has to be a GameActivity.
        Intent leanback = RuntimeEnvironment.getApplication().getPackageManager().getLeanbackLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        GameActivity activity = start(leanback);

        assertTrue(activity instanceof TvActivity);
        assertTrue(engine().contains("SensorGraphJNI.init assets"));
    }

    @Test
    public void notificationOpensTheGame() throws Exception {
        // The data extra is what the notification carries, and it is passed along to the game.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), CPNotificationActivity.class).putExtra("data", "crate_ready_reminder");
        CPNotificationActivity activity = org.robolectric.Robolectric.buildActivity(CPNotificationActivity.class, tap).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The notification activity only forwards to the game activity and then finishes.
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
