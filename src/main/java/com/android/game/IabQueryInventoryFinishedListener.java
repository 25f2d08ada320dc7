/*
 * Hands each purchase in a successful inventory to IabManager to provide its content, or logs the
 * failure when the query failed.
 */
package com.android.game;

/**
 * End of an inventory query: each owned (verified) purchase is provided.
 */
public class IabQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
	@Override
	public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {
		// On failure nothing is provided, even if the inventory was partly filled.
		if (result.isFailure() || inventory == null) {
			GameActivity.logError("IAP: query inventory failed: " + result);
			return;
		}
		for (IabPurchase purchase : inventory.getAllPurchases()) {
			GameActivity.logDebug("IAP: query inventory owned: " + purchase.getSku());
			IabManager.sharedManager().provideContentForProduct(purchase.getSku(), purchase);
		}
	}
}
