/*
 * Checks Play Games sign-in and achievements through the game manager. A signed-in account is
 * prepared through GoogleSignIn, or a sign-in screen result is delivered to the activity. The
 * tests then watch for the UUID that the manager sends to the engine. A successful sign-in sends
 * the engine a UUID built from the Firebase user's uid. Without the games scope, the manager opens
 * the sign-in screen instead of signing in silently. Achievement unlocks and the list need a
 * signed-in account, and a later sign-in result loads the unlocked achievements into the engine in
 * order.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.firebase.auth.FirebaseAuth;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class KGooglePlayManagerTest extends GameTest {
    static final String[] GAMES = {"https://www.googleapis.com/auth/games_lite"};

    /** The sign-in screen's result naming an account (with the scopes the screen was asked for). */
    static Intent account(Intent screen, String id) {
        // The copy keeps the scopes the screen asked for, and the server auth code is derived from
        // the id so each account gets a distinct one.
        return new Intent(screen).putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id).putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code-" + id);
    }

    /** The UUID the engine should get for Firebase's current user: md5 of the uid as 8-4-4-4-12. */
    static String uuid() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(FirebaseAuth.getInstance().getCurrentUser().getUid().getBytes());
        // %032x keeps leading zeros so there are always 32 hex digits, and 8+4+4+4+12 groups use
        // all 32.
        return String.format("%032x", new BigInteger(1, md5)).replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
    }

    static IntentForResult signInScreen(GameActivity activity) {
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
        // Sign-in screens are started for result with request code 9001.
        assertEquals(9001, screen.requestCode);
        return screen;
    }

    @Test
    public void signsInSilentlyAtStart() throws Exception {
        // The account with the games scope exists before start, so startup can sign in silently
        // without a screen.
        GoogleSignIn.getSignedInAccountFromIntent(account(new Intent().putExtra(GoogleSignIn.EXTRA_SCOPES, GAMES), "p1"));
        start();

        assertTrue(engine().contains("KGooglePlayManager.nativeSetUUID " + uuid()));
        assertTrue(KGooglePlayManager.isAuthenticated());
        // After a silent sign-in, the store setup runs more than once.
        assertTrue(Collections.frequency(messages("GameActivity"), "IAP: setup") > 1);
    }

    @Test
    public void signsInThroughTheScreen() throws Exception {
        GameActivity activity = start();
        // With no account saved, startup sends nothing from the manager to the engine.
        assertTrue(engine().stream().noneMatch(m -> m.startsWith("KGooglePlayManager")));
        assertFalse(KGooglePlayManager.isAuthenticated());

        KGooglePlayManager.authenticate();
        IntentForResult screen = signInScreen(activity);
        // Play services has no error dialog for a cancelled sign-in.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(KGooglePlayManager.isAuthenticated());

        // The same screen's OK result with an account completes sign-in and sends the UUID.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account(screen.intent, "p2"));
        assertTrue(engine().contains("KGooglePlayManager.nativeSetUUID " + uuid()));
        assertTrue(KGooglePlayManager.isAuthenticated());
    }

    @Test
    public void goodTimeToAuthenticateNeedsTheGamesScope() throws Exception {
        GameActivity activity = start();
        // This account lacks the games scope, so the trigger has to open the sign-in screen
        // instead of signing in silently.
        GoogleSignIn.getSignedInAccountFromIntent(account(new Intent(), "p3"));
        KGooglePlayManager.triggerGoodTimeToAuthenticate();
        signInScreen(activity);
        assertTrue(engine().stream().noneMatch(m -> m.startsWith("KGooglePlayManager")));

        GoogleSignIn.getSignedInAccountFromIntent(account(new Intent().putExtra(GoogleSignIn.EXTRA_SCOPES, GAMES), "p3"));
        KGooglePlayManager.triggerGoodTimeToAuthenticate();
        // Now that the account has the scope, no screen is started and the UUID is sent at once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(engine().contains("KGooglePlayManager.nativeSetUUID " + uuid()));
    }

    @Test
    public void achievements() throws Exception {
        GameActivity activity = start();
        // Before sign-in, a report unlocks nothing, and asking for the list opens the sign-in
        // screen.
        KGooglePlayManager.reportAchievement("a1", true);
        KGooglePlayManager.showAchievementList();
        IntentForResult screen = signInScreen(activity);
        assertTrue(messages("PlayGames").stream().noneMatch(m -> m.startsWith("unlock")));

        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account(screen.intent, "p4"));
        KGooglePlayManager.reportAchievement("a2", true);
        KGooglePlayManager.reportAchievement("a3", false);
        // Before each unlock, the popup view is set to the game view when the flag is true and to
        // null when it is false.
        assertTrue(messages("PlayGames").containsAll(List.of("popups view: " + activity.mView, "unlock a2 for p4", "popups view: null", "unlock a3 for p4")));

        KGooglePlayManager.showAchievementList();
        IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, list.intent.getAction());
        // Once signed in, the list opens the achievements screen under request code 13311772.
        assertEquals(13311772, list.requestCode);

        int before = engine().size();
        // A further sign-in result reloads the achievements, reporting each unlocked one in unlock
        // order and then a finished call.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account(screen.intent, "p4"));
        List<String> loaded = engine().subList(before, engine().size()).stream().filter(m -> m.contains("Achievement")).collect(Collectors.toList());
        assertEquals(List.of("KGooglePlayManager.onAchievementLoad a2", "KGooglePlayManager.onAchievementLoad a3", "KGooglePlayManager.onAchievementLoadFinished"), loaded);
    }
}
