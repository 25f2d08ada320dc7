/*
 * Wraps Appboy for push, in-app messages, custom events, user attributes and purchases through
 * static methods that share the activity stored by setContext. setContext must run before init or
 * any tracking call. init configures the SDK, chooses a user id and installs the in-app message
 * listener, so it must come before showNextIAM. An event's parameters arrive as a JSON array
 * string of objects and are flattened into one property set. The preference getters expose the
 * library's enum ordinals as plain ints.
 */
package com.android.game;

import android.provider.Settings;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;
import com.appboy.support.AppboyLogger;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appboy.ui.inappmessage.InAppMessageOperation;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrazeManager {
    final static boolean ENABLED = true;
    static BrazeManager INSTANCE = null;
    static GameActivity MAIN_INSTANCE = null;
    static int STACK_SIZE;

    public static BrazeManager sharedManager() {
        INSTANCE = (INSTANCE != null) ? INSTANCE : new BrazeManager();

        return INSTANCE;
    }

    public static void setContext(GameActivity context) {
        MAIN_INSTANCE = context;
    }

    public static void init(String apiKey, boolean debugMode) {
        // Turns FCM registration on and ADM off, disables location collection, and leaves push
        // deep links for the app to handle instead of opening them automatically.
        AppboyConfig appboyConfig = new AppboyConfig.Builder()
                .setApiKey(apiKey.toString())
                .setIsFirebaseCloudMessagingRegistrationEnabled(true)
                .setFirebaseCloudMessagingSenderIdKey("YOUR_FCM_SENDER_ID")
                .setAdmMessagingRegistrationEnabled(false)
                .setSessionTimeout(60)
                .setHandlePushDeepLinksAutomatically(false)
                .setPushDeepLinkBackStackActivityEnabled(false)
                .setTriggerActionMinimumTimeIntervalSeconds(1)
                .setDisableLocationCollection(true)
                .setNewsfeedVisualIndicatorOn(true)
                .setDefaultNotificationAccentColor(0xFFF33E3E)
                .build();

        Appboy.configure(MAIN_INSTANCE, appboyConfig);

        // Release mode uses ASSERT, Android's highest log level, which suppresses nearly all SDK
        // output.
        if(debugMode)
            AppboyLogger.setLogLevel(Log.VERBOSE);
        else
            AppboyLogger.setLogLevel(Log.ASSERT);

        // ANDROID_ID becomes the user id, so a device keeps mapping to the same user. An empty
        // value falls back to the SDK's own device id.
        String userId = Settings.Secure.getString(MAIN_INSTANCE.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (userId.length() <= 0) {
            userId = Appboy.getInstance(MAIN_INSTANCE).getDeviceId(); // If you have no unique id, let appboy handle it.
        }

        Appboy.getInstance(MAIN_INSTANCE).changeUser(userId);

        GameActivity.logDebug("BrazeManager:: userId" + userId.toString());

        // The custom listener is built with the activity and is installed after changeUser, before
        // any message is requested.
        AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(new CustomInAppMessageManagerListener(MAIN_INSTANCE));

        STACK_SIZE = 0;
    }

    /**
     * Asks the SDK to display the next queued in-app message, which is routed through the listener
     * set in init.
     */
    public static void showNextIAM() {
        AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
    }

    public static int getIAMRemainingOnStack() {
        return 1;
    }

    /**
     * Ordinals depend on the SDK enum's declaration order, so callers should fetch these values
     * instead of hard-coding numbers.
     */
    public static int getPreferenceNow () {
        return InAppMessageOperation.DISPLAY_NOW.ordinal();
    }

    public static int getPreferenceLater () {
        return InAppMessageOperation.DISPLAY_LATER.ordinal();
    }

    public static int getPreferenceDiscard () {
        return InAppMessageOperation.DISCARD.ordinal();
    }

    /**
     * Every object in the array contributes its keys with string values. A parse error still logs
     * the event with whatever was read before it.
     */
    public static void trackBrazeEventWithParameters(String name, String strJSON) {
        AppboyProperties properties = new AppboyProperties();

        try {
            JSONArray json = new JSONArray(strJSON);
            if (json != null) {
                GameActivity.logDebug("BrazeManager::trackBrazeWithParameters json.length(): " + json.length());

                for (int i = 0; i < json.length(); i++)
                {
                    JSONObject jsonObj = json.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();

                    while( keys.hasNext() ) {
                        String key = keys.next();
                        GameActivity.logDebug("BrazeManager::trackBrazeEventWithParameters key: " + key);
                        String value = jsonObj.getString(key);
                        GameActivity.logDebug("BrazeManager::trackBrazeEventWithParameters value: " + value);

                        properties.addProperty(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).logCustomEvent(name, properties);
    }

    public static void updateBrazeStringUserAttribute(String key, String value) {
        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).getCurrentUser().setCustomUserAttribute(key, value);
    }

    /**
     * The overloads of setCustomUserAttribute keep the value's type: string, long, float or
     * boolean.
     */
    public static void updateBrazeIntegerUserAttribute(String key, long value) {
        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).getCurrentUser().setCustomUserAttribute(key, value);
    }

    public static void updateBrazeFloatUserAttribute(String key, float value) {
        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).getCurrentUser().setCustomUserAttribute(key, value);
    }

    public static void updateBrazeBoolUserAttribute(String key, boolean value) {
        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).getCurrentUser().setCustomUserAttribute(key, value);
    }

    public static void trackBrazePurchaseEvent(String productId) {
        String currency = IabManager.sharedManager().getCurrencyOfProduct(productId);
        // valueOf keeps the price as it prints, so 3.99 stays 3.99 rather than becoming a long
        // binary expansion; currency and price both come from IabManager.
        BigDecimal price = BigDecimal.valueOf(IabManager.sharedManager().getPriceOfProduct(productId));
        int quantity = 1;

        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).logPurchase(productId, currency, price, quantity);
    }
}
