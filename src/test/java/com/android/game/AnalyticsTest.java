/*
 * Checks AmplitudeManager and RevenueManager by reading what the Amplitude SDK stored in its
 * SQLite database, along with log messages read by tag. Each test starts the game activity,
 * initializes Amplitude with a test key, calls the managers, waits until the last tracked event
 * appears in the database, and then asserts on the stored JSON rows.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AnalyticsTest extends GameTest {
    /** Amplitude keeps its client and database for the process: each test's application gets new ones. */
    @Before
    public void clearAmplitude() throws Exception {
        // Both classes keep static "instances" maps, cleared here through reflection. Otherwise a
        // later test would reuse a client and database tied to an earlier test's application.
        for (String type : new String[] {"com.amplitude.api.Amplitude", "com.amplitude.api.DatabaseHelper"}) {
            Field instances = Class.forName(type).getDeclaredField("instances");
            instances.setAccessible(true);
            ((Map<?, ?>) instances.get(null)).clear();
        }
    }

    /** The rows Amplitude stored to send, one JSON a line: table "events" or "identifys". */
    static String stored(String table) {
        // Amplitude's database file is named "com.amplitude.api" in the app's database folder.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                Cursor rows = db.rawQuery("SELECT event FROM " + table, null)) {
            StringBuilder result = new StringBuilder();
            while (rows.moveToNext()) result.append(rows.getString(0)).append('\n');
            return result.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Test
    public void sendsToAmplitude() throws Exception {
        start();
        AmplitudeManager.init("test-key", false);
        AmplitudeManager.updateUserAttributeForKey(12, "level");
        AmplitudeManager.updateStringUserAttributeForKey("blue", "team");
        AmplitudeManager.updateDoubleUserAttributeForKey(0.5, "ratio");
        AmplitudeManager.updateBoolUserAttributeForKey(true, "vip");
        AmplitudeManager.setAmplitudeUserId("player-7");
        // The parameters are a JSON array of one-key objects that are merged into one properties
        // map, with numbers stored as strings ("stars":"3").
        AmplitudeManager.trackAmplitudeEventWithParameters("battle_won", "[{\"stars\":3},{\"map\":\"ice\"}]");
        AmplitudeManager.setGDPROptedIn(false);
        AmplitudeManager.trackAmplitudeEventWithParameters("while_out", "[]");
        AmplitudeManager.setGDPROptedIn(true);
        // back_in is tracked after while_out, so waiting for it gives while_out the chance to be
        // stored before its absence is checked.
        AmplitudeManager.trackAmplitudeEventWithParameters("back_in", "[]");
        until(() -> stored("events").contains("back_in"));

        String users = stored("identifys"), events = stored("events");
        // Each attribute is written as its own identify row whose $set holds only that attribute;
        // the boolean is stored as the string "true".
        for (String set : new String[] {"\"level\":12", "\"team\":\"blue\"", "\"ratio\":0.5", "\"vip\":\"true\""})
            assertTrue(set, users.contains("\"$set\":{" + set + "}"));
        assertEquals("player-7", Amplitude.getInstance().getUserId());
        // (?s) lets .* run across rows, while [^\n]* keeps the required fields inside battle_won's
        // own row.
        assertTrue(events.matches("(?s)\\{\"event_type\":\"battle_won\",[^\\n]*\"user_id\":\"player-7\",[^\\n]*"
                + "\"event_properties\":\\{\"stars\":\"3\",\"map\":\"ice\"}.*"));
        // The same event is also logged to Braze, with its properties merged.
        assertTrue(messages("Appboy").contains("logCustomEvent battle_won {stars=3, map=ice}"));
        assertFalse(events.contains("while_out"));
    }

    @Test
    public void sendsWhatItCouldRead() throws Exception {
        start();
        AmplitudeManager.init("test-key", false);
        AmplitudeManager.trackAmplitudeEventWithParameters("repeat", "[{\"a\":1},{\"a\":true},7,{\"b\":2}]");
        AmplitudeManager.trackAmplitudeEventWithParameters("broken", "[{\"a\":");
        until(() -> stored("events").contains("broken"));

        String events = stored("events");
        // For the repeated key, the later value wins (true replaces 1). Reading stops at the
        // non-object 7, so {"b":2} is lost.
        assertTrue(events.contains("\"event_type\":\"repeat\"") && events.contains("\"event_properties\":{\"a\":\"true\"}"));
        // Unparseable parameters still send the event, with empty properties.
        assertTrue(events.contains("\"event_type\":\"broken\"") && events.contains("\"event_properties\":{}"));
        assertTrue(messages("Appboy").contains("logCustomEvent repeat {a=true}"));
        assertTrue(messages("Appboy").contains("logCustomEvent broken {}"));

        assertEquals(3.99, AmplitudeManager.getUSDPriceForTrackingForProduct(IabManager.kProductBasicPack), 1e-9);
        // 0.125 rounded to 2 places goes up to 0.13; a negative number of places throws.
        assertEquals(0.13, AmplitudeManager.round(0.125, 2), 0);
        assertThrows(IllegalArgumentException.class, () -> AmplitudeManager.round(1.5, -1));
    }

    @Test
    public void tracksRevenue() throws Exception {
        start();
        AmplitudeManager.init("test-key", false);
        AppsFlyerLib.getInstance().setDebugLog(true);
        RevenueManager.trackPurchase(IabManager.kProductStarterPack, 4.5f);
        until(() -> stored("events").contains("revenue_amount"));

        assertTrue(stored("events").contains("\"event_type\":\"revenue_amount\","));
        assertTrue(stored("events").contains(
                "\"event_properties\":{\"$productId\":\"" + IabManager.kProductStarterPack + "\",\"$quantity\":1,\"$price\":4.5}"));
        // This log line shows that trackPurchase reached AppsFlyer, which refuses to send without
        // a dev key.
        assertTrue(messages("AppsFlyer_4.8.13").contains("[TrackEvent/Launch] AppsFlyer's SDK cannot send any event without providing DevKey."));
    }
}
