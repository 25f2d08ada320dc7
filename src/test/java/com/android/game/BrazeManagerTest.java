/*
 * Checks BrazeManager against the Appboy log messages: the user id it picks, custom events,
 * attributes, purchases, and in-app messages displayed through the engine's display preference.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.appboy.Appboy;
import com.appboy.models.InAppMessageSlideup;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;

import java.util.List;

import org.junit.Test;

public class BrazeManagerTest extends GameTest {
    static GameActivity startWithAndroidId(String id) throws Exception {
        GameActivity activity = start();
        // The Android id is set before BrazeManager.init, which uses it as the Braze user id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        BrazeManager.init("key", false);
        return activity;
    }

    @Test
    public void tracksThePlayerAndShowsMessagesTheEngineAllows() throws Exception {
        GameActivity activity = startWithAndroidId("a1d");
        String sku = activity.getPackageName() + ".tricklediamonds";

        BrazeManager.trackBrazeEventWithParameters("won", "[{\"level\":3,\"hero\":\"wind\"},{\"fast\":true}]");
        BrazeManager.updateBrazeStringUserAttribute("s", "v");
        BrazeManager.updateBrazeIntegerUserAttribute("i", 7L);
        BrazeManager.updateBrazeFloatUserAttribute("f", 1.5f);
        BrazeManager.updateBrazeBoolUserAttribute("b", true);
        BrazeManager.trackBrazePurchaseEvent(sku);
        AppboyInAppMessageManager.getInstance().addInAppMessage(new InAppMessageSlideup("hello"));
        BrazeManager.showNextIAM();

        List<String> appboy = messages("Appboy");
        assertTrue(appboy.get(0), appboy.get(0).startsWith("configure {apiKey=key"));
        // The exact order after configure: log level 7, the user change to the Android id, then
        // every call in turn. The purchase is logged in USD at 3.99 with quantity 1.
        assertEquals(List.of("setLogLevel 7", "changeUser a1d",
                "logCustomEvent won {level=3, hero=wind, fast=true}",
                "setCustomUserAttribute s=v", "setCustomUserAttribute i=7",
                "setCustomUserAttribute f=1.5", "setCustomUserAttribute b=true",
                "logPurchase " + sku + " USD 3.99 1", "display hello"), appboy.subList(1, appboy.size()));
        // The engine was asked about the message and answered ordinal 0, which the log shows as
        // displaying it.
        assertTrue(engine().contains("IAMMessageManagerBridgeJNI.getInAppMessageDisplayPreference 0"));
    }

    @Test
    public void usesBrazesDeviceIdWithoutAndroidIdAndKeepsPairsBeforeMalformedJson() throws Exception {
        // An empty Android id makes BrazeManager fall back to Braze's own device id.
        GameActivity activity = startWithAndroidId("");
        BrazeManager.trackBrazeEventWithParameters("e", "[{\"a\":1},\"x\",{\"b\":2}]");

        assertTrue(messages("Appboy").contains("changeUser " + Appboy.getInstance(activity).getDeviceId()));
        // Reading stops at the non-object "x", so only the pairs before it ({a=1}) are kept.
        assertTrue(messages("Appboy").contains("logCustomEvent e {a=1}"));
    }
}
