package com.android.game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the billing service's JSON purchase data. IabHelper makes one only
 * after the data's signature has verified against the app's public key.
 */
public class IabPurchase {
	private final String mItemType;
	private final String mSku;
	private final String mToken;

	public IabPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mSku = json.getString("productId");
		mToken = json.optString("purchaseToken", "");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
