package com.android.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the launcher does and reads what the engine's stand-in received. Robolectric
 * keeps one sandbox for all tests, so the managers' singletons are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    @Before
    public void clearManagers() throws Exception {
        set(IabManager.class, "INSTANCE", null);
        set(KGooglePlayManager.class, "INSTANCE", null);
        set(KGooglePlayManager.class, "_isAuthenticated", false);
        set(CPAlertDialog.class, "MAIN_ACTIVITY", null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches the activity the intent resolves to, as the launcher would, and lets the store's setup finish. */
    static GameActivity start(Intent launch) throws Exception {
        String name = launch.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
        GameActivity activity = (GameActivity) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        until(() -> engine().contains("IabManager.nativeSetIabEnabled true") && IabManager.sharedManager().itemsDictionary != null
                && IabManager.sharedManager().itemsDictionary.size() == 18);
        return activity;
    }

    static GameActivity start() throws Exception {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** What the engine's stand-in received, in order. */
    static List<String> engine() {
        return messages("game");
    }

    static List<String> messages(String tag) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) result.add(item.msg);
        return result;
    }

    /** Runs the main looper until the condition holds, as background work reports to it. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
