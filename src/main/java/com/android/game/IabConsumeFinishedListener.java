/*
 * Writes the outcome of consuming a purchase to the log: the SKU at debug level on success, or the
 * SKU and the result at error level.
 */
package com.android.game;

/**
 * End of a consumption: logs the outcome.
 */
public class IabConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
	@Override
	public void onConsumeFinished(IabPurchase purchase, IabResult result) {
		if (result.isSuccess()) {
			GameActivity.logDebug("IAP: consumed " + purchase.getSku());
		} else {
			GameActivity.logError("IAP: consume of " + purchase.getSku() + " failed: " + result);
		}
	}
}
