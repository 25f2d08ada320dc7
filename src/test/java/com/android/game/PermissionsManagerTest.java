/*
 * Checks the permission manager for storage, contacts, and location. When the player accepts, it
 * asks for every missing permission under one request code. Single permissions, numbered 1 to 3,
 * are checked and requested under their own codes, and ids outside that range are ignored. When
 * the system says a rationale should be shown, a toast in the player's language lists what is
 * missing. A denial that comes with no rationale sends the player to the app's settings. The tests
 * grant permissions through the shadow application and read the last permission request the
 * activity made.
 */
package com.android.game;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

public class PermissionsManagerTest extends GameTest {
    /**
     * In the manager's order these are storage, contacts, and location, which is also the order
     * used in requests and toasts.
     */
    static final String S = PermissionsManager.WRITE_EXTERNAL_STORAGE, C = PermissionsManager.GET_ACCOUNTS,
            L = PermissionsManager.ACCESS_FINE_LOCATION;
    /**
     * The default locale is saved here and restored after each test, because the rationale test
     * changes it.
     */
    final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static String[] asked(GameActivity activity, int code) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        return request.requestedPermissions;
    }

    /**
     * Each call confirms again under the given locale and returns that toast's text.
     */
    static String toastAfterConfirm(Locale locale) {
        Locale.setDefault(locale);
        PermissionsManager.confirmPermissions();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void asksForTheMissingPermissions() throws Exception {
        GameActivity activity = start();
        PermissionsManager.onPermissionsAccepted();
        // With nothing granted, all three are asked for under code 900, in order.
        assertArrayEquals(new String[] {S, C, L}, asked(activity, 900));
        grant(C);
        PermissionsManager.onPermissionsAccepted();
        // A granted permission is left out of the next request.
        assertArrayEquals(new String[] {S, L}, asked(activity, 900));

        grant(S, L);
        PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        PermissionsManager.onPermissionsAccepted();
        // Once everything is granted, no new request is made and no toast appears.
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rationaleToastSpeaksThePlayersLanguage() throws Exception {
        start();
        // The rationale flag for location makes confirmPermissions show the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(L, true);
        // French puts a non-breaking space before the colon.
        assertTrue(toastAfterConfirm(Locale.FRANCE).endsWith("\u00a0: Stockage, Contacts, Position"));
        assertTrue(toastAfterConfirm(Locale.TAIWAN).endsWith("：存儲、通訊錄、地點"));
        grant(C);
        // After contacts is granted, only storage and location are listed.
        assertTrue(toastAfterConfirm(new Locale("pt", "BR")).endsWith(": ARMAZENAMENTO e LOCALIZAÇÃO"));
        assertTrue(toastAfterConfirm(Locale.CHINA).endsWith("：存储、地点"));
        grant(S);
        // European Portuguese has no translation here, so the toast is in English.
        String english = toastAfterConfirm(new Locale("pt", "PT"));
        assertTrue(english.startsWith("Permissions required to play ") && english.endsWith(": Location"));
        // Each of the five confirms shows exactly one toast.
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void checksAndAsksForEachPermission() throws Exception {
        GameActivity activity = start();
        String[] permissions = {S, C, L};
        for (int i = 1; i <= 3; i++) {
            // Id i maps to permissions[i - 1], and its request code is 900 + i.
            assertFalse(PermissionsManager.hasUserGrantedPermission(i));
            PermissionsManager.requestPermission(i);
            assertArrayEquals(new String[] {permissions[i - 1]}, asked(activity, 900 + i));
            grant(permissions[i - 1]);
            assertTrue(PermissionsManager.hasUserGrantedPermission(i));
        }
        PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        for (int other : new int[] {0, 4}) {
            // Ids 0 and 4 fall outside 1 to 3, so they are never granted and cause no request.
            assertFalse(PermissionsManager.hasUserGrantedPermission(other));
            PermissionsManager.requestPermission(other);
        }
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionDeniedForGoodOpensTheSettings() throws Exception {
        GameActivity activity = start();
        // Clears activities started during startup, so only the settings screen is left to find.
        shadowOf(activity).clearNextStartedActivities();
        // Contacts gets a rationale, so its denial can still be asked about again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(C, true);
        activity.onRequestPermissionsResult(901, new String[] {S}, new int[] {PERMISSION_DENIED});
        // Storage is granted and contacts is denied with a rationale. Location is denied while its
        // rationale flag is false.
        activity.onRequestPermissionsResult(900, new String[] {S, C, L}, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});

        assertEquals(1, ShadowToast.shownToastCount());
        // The single toast names only Location.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": Location"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Exactly one settings screen is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
