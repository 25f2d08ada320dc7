/*
 * Holds the results of one query in two maps keyed by SKU; IabHelper fills them and listeners read
 * copies of them.
 */
package com.android.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the details of the asked SKUs and the owned purchases whose signature verified.
 */
public class IabInventory {
	/**
	 * When two entries share a SKU, the later one replaces the earlier.
	 */
	private final Map<String, IabSkuDetails> mSkuDetails = new HashMap<String, IabSkuDetails>();
	/**
	 * A LinkedHashMap, so getAllOwnedSkus and getAllPurchases keep the order in which purchases
	 * were added, one per SKU.
	 */
	private final Map<String, IabPurchase> mPurchases = new LinkedHashMap<String, IabPurchase>();

	public IabSkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchases.keySet());
	}

	public List<IabPurchase> getAllPurchases() {
		return new ArrayList<IabPurchase>(mPurchases.values());
	}

	void addSkuDetails(IabSkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}

	void addPurchase(IabPurchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
