package com.android.game;

/**
 * Store setup: on success the store is available and enabled and the catalogue is loaded.
 */
public class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
	@Override
	public void onIabSetupFinished(IabResult result) {
		IabManager manager = IabManager.sharedManager();
		if (result.isSuccess()) {
			GameActivity.logDebug("IAP: setup finished: " + result);
			manager.setIabAvailable(true);
			manager.setIabEnabled(true);
			manager.getItemDetails();
		} else {
			GameActivity.logError("IAP: setup failed: " + result);
			manager.setIabAvailable(false);
		}
	}
}
