package com.android.game;

/**
 * End of a purchase: the transaction ends, and a successful purchase is provided.
 */
public class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
	@Override
	public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
		IabManager.sharedManager().onIabPurchaseFinished();
		if (result.isSuccess() && purchase != null) {
			GameActivity.logDebug("IAP: purchase finished: " + purchase.getSku());
			IabManager.sharedManager().provideContentForProduct(purchase.getSku(), purchase);
		} else {
			GameActivity.logError("IAP: purchase failed: " + result);
		}
	}
}
