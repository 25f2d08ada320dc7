// Stand-in for the Braze (Appboy) SDK's entry point: logs the configuration, the user and the events.
package com.appboy;

import android.content.Context;
import android.util.Log;

import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Each call only logs; unlike Braze, nothing is stored or sent, and changeUser leaves
 * getCurrentUser returning the same user.
 */
public class Appboy {
    private static final String TAG = "Appboy";
    private static Appboy instance;

    private final String deviceId = UUID.randomUUID().toString();
    private final AppboyUser currentUser = new AppboyUser();

    public static void configure(Context context, AppboyConfig appboyConfig) {
        Log.i(TAG, "configure " + appboyConfig);
    }

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void changeUser(String userId) {
        Log.i(TAG, "changeUser " + userId);
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    public void logCustomEvent(String name, AppboyProperties properties) {
        Log.i(TAG, "logCustomEvent " + name + " " + properties);
    }

    public void logPurchase(String productId, String currency, BigDecimal price, int quantity) {
        Log.i(TAG, "logPurchase " + productId + " " + currency + " " + price + " " + quantity);
    }
}
