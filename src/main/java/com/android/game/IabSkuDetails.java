/*
 * Parses one product's JSON once, in the constructor, and exposes its fields.
 */
package com.android.game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store's catalogue, from the JSON the billing service gives for it.
 */
public class IabSkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;

	public IabSkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// productId is required and throws JSONException if missing. The other fields fall back to
		// "" or 0.
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		// The price in millionths of the currency unit, for example 3990000 for 3.99.
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
