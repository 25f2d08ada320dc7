/*
 * Sends game analytics to Amplitude through static methods that use the activity stored by
 * setContext, and also sends custom events to Appboy. setContext must run before init, event
 * tracking or purchase handling, because those read MAIN_INSTANCE. Each user-attribute update
 * sends a one-key JSON object. An event's parameters arrive as a JSON array string and are
 * flattened into one property set that both services receive. Purchase handling looks the SKU up
 * through IabManager, maps it to a fixed USD price table and builds a Revenue record from the Play
 * receipt and signature.
 */
package com.android.game;

import android.content.Intent;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.appboy.Appboy;
import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeManager {
    final static boolean ENABLED = true;
    /**
     * Created lazily by sharedManager; only the instance method recordInAppPurchaseBuyEvent needs
     * an object.
     */
    static AmplitudeManager INSTANCE = null;
    static GameActivity MAIN_INSTANCE = null;

    /**
     * Maps an internal product id to a USD price by storing cents and scaling by 0.01, so the
     * basic pack's 399 gives 3.99. The table is rebuilt on every call. The id must be one of the
     * listed keys, otherwise unboxing the null lookup throws NullPointerException.
     */
    public static double getUSDPriceForTrackingForProduct(String pProductIdentifer) {
        Map<String,Integer> usdPrices = new HashMap<String,Integer>();
        usdPrices.put(IabManager.kProductBasicPack, 399);
        usdPrices.put(IabManager.kProductMediumPack, 899);
        usdPrices.put(IabManager.kProductLargePack, 1999);
        usdPrices.put(IabManager.kProductMegaPack, 4999);
        usdPrices.put(IabManager.kProductCarbonBank, 599);
        usdPrices.put(IabManager.kProductStarterPack, 699);
        usdPrices.put(IabManager.kProductDailyElementalPack, 1199);
        usdPrices.put(IabManager.kProductBlazingHeartPack, 1199);
        usdPrices.put(IabManager.kProductStormySeasPack, 1199);
        usdPrices.put(IabManager.kProductForestDefendersPack, 1199);
        usdPrices.put(IabManager.kProductPrimalRagePack, 1199);
        usdPrices.put(IabManager.kProductHeartOfTheStormPack, 1199);
        usdPrices.put(IabManager.kProductFuriousFrostPack, 1199);
        usdPrices.put(IabManager.kProductFlameAndIcePack, 1199);

        return usdPrices.get(pProductIdentifer) * 0.01;
    }

    public static AmplitudeManager sharedManager() {
        INSTANCE = (INSTANCE != null) ? INSTANCE : new AmplitudeManager();

        return INSTANCE;
    }

    public static void setContext(GameActivity context) {
        MAIN_INSTANCE = context;
    }

    public static void init(String apiKey, boolean debugMode) {
        // Uses MAIN_INSTANCE as the context, so setContext must already have run; foreground
        // tracking is bound to the activity's Application.
        Amplitude.getInstance().initialize(MAIN_INSTANCE, apiKey).enableForegroundTracking(MAIN_INSTANCE.getApplication());
        Amplitude.getInstance().enableLogging(debugMode);

        if(debugMode)
            Amplitude.getInstance().setLogLevel(Log.DEBUG);
        else
            Amplitude.getInstance().setLogLevel(Log.ERROR);
    }

    /**
     * Each attribute update sends only its own key; no other user properties are included in the
     * call.
     */
    public static void updateUserAttributeForKey(long number, String key) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, number);
        } catch(JSONException e) {}

        Amplitude.getInstance().setUserProperties(properties);
    }

    public static void updateStringUserAttributeForKey(String text, String key) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, text);
        } catch(JSONException e) {}

        Amplitude.getInstance().setUserProperties(properties);
    }

    public static void updateDoubleUserAttributeForKey(double number, String key) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, number);
        } catch(JSONException e) {}

        Amplitude.getInstance().setUserProperties(properties);
    }

    /**
     * Booleans are stored as the strings "true" and "false", not as JSON booleans.
     */
    public static void updateBoolUserAttributeForKey(boolean value, String key) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, value ? "true" : "false");
        } catch(JSONException e) {}

        Amplitude.getInstance().setUserProperties(properties);
    }

    public static void setAmplitudeUserId(String uid) {
        Amplitude.getInstance().setUserId(uid);
    }

    /**
     * Expects strJSON as a JSON array of objects, e.g. [{"level":"3"},{"mode":"hard"}], and merges
     * every key into one flat set. Values are read as strings, and a repeated key keeps its last
     * value in the Amplitude attributes.
     */
    public static void trackAmplitudeEventWithParameters(String name, String strJSON) {
        JSONObject attributes = new JSONObject();
        AppboyProperties properties = new AppboyProperties();

        try {
            JSONArray json = new JSONArray(strJSON);
            if (json != null) {
                GameActivity.logDebug("AmplitudeManager::trackEventWithParameters json.length(): " + json.length());

                for (int i = 0; i < json.length(); i++)
                {
                    JSONObject jsonObj = json.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();

                    while( keys.hasNext() ) {
                        String key = keys.next();

                        GameActivity.logDebug("AmplitudeManager::trackEventWithParameters key: " + key);

                        String value = jsonObj.getString(key);

                        GameActivity.logDebug("AmplitudeManager::trackEventWithParameters value: " + value);

                        attributes.put(key, value);

                        properties.addProperty(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            // On a parse error the keys read so far are kept, and both events are still logged
            // with partial or empty properties.
            e.printStackTrace();
        }

        Amplitude.getInstance().logEvent(name, attributes);
        // The same event name goes to Appboy, which needs the application context from
        // MAIN_INSTANCE.
        Appboy.getInstance(MAIN_INSTANCE.getApplicationContext()).logCustomEvent(name, properties);
    }

    /**
     * Rounds half-up using a BigDecimal built from the exact binary double. So 2.675, stored as
     * 2.67499…, becomes 2.67, while 3.99 stays 3.99. Negative places are rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public void recordInAppPurchaseBuyEvent(IabPurchase purchase, Intent data)
    {
        GameActivity.logDebug("AmplitudeManager::recordInAppPurchaseBuyEvent");

        // Receipt and signature come from the purchase result Intent's extras.
        String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        String productIdentifier = purchase.getSku();
        IabItem item = null;

        // itemsDictionary is keyed by store SKU; an unknown SKU or a null dictionary leaves money
        // at 0.0.
        if(IabManager.sharedManager().itemsDictionary != null) {
            GameActivity.logDebug("AmplitudeManager::recordInAppPurchaseBuyEvent simple sharedManager().itemsDictionary NOT NULL");
            item = IabManager.sharedManager().itemsDictionary.get(productIdentifier);
        }

        double money = 0.0;
        if (item != null) {
            // The price table is keyed by internal id, so the SKU is translated first.
            String internalProductIdentifer = IabManager.sharedManager().getIdBySKU(productIdentifier);
            money = round(getUSDPriceForTrackingForProduct(internalProductIdentifer), 2);
        }

        // Each purchase is counted as a quantity of one.
        Revenue revenue = new Revenue().setProductId(productIdentifier).setQuantity(1);
        revenue = revenue.setPrice(money).setReceipt(receipt, signature);
    }

    public static void setGDPROptedIn(boolean isOptedIn) {
        // Opt-out is the inverse of GDPR consent.
        Amplitude.getInstance().setOptOut(!isOptedIn);
    }
}
