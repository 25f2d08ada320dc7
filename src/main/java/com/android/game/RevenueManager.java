/*
 * Reports one purchase to two analytics libraries: an AppsFlyer af_purchase event with revenue,
 * currency and content id, and an Amplitude revenue record. The cost is always labelled USD.
 */
package com.android.game;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class RevenueManager
{
    public static void trackPurchase(String productName, float USDCost)
    {
        String af_revenue = "af_revenue";
        String af_currency = "af_currency";
        String af_content_id = "af_content_id";

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(af_revenue, USDCost);
        eventValue.put(af_currency, "USD");
        eventValue.put(af_content_id, productName);

        AppsFlyerLib.getInstance().trackEvent(GameActivity.INSTANCE, "af_purchase", eventValue);

        // Quantity is fixed at 1, so the price is the whole purchase amount.
        Revenue revenue = new Revenue()
        .setProductId(productName)
        .setPrice(USDCost)
        .setQuantity(1);
        Amplitude.getInstance().logRevenueV2(revenue);

    }
}
