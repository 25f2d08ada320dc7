/*
 * startSetup binds the Play Store billing service and keeps the binder only once the service says
 * in-app billing is supported. Every other operation gets the binder through service(), which
 * throws until then, after a disconnect and after dispose. Inventory queries and consumption run
 * on threads of their own and return results through postToUi, which drops them once the helper is
 * disposed. A purchase starts the store's buy screen, and its answer must be passed to
 * handleActivityResult from the activity's onActivityResult. Each outcome becomes an IabResult
 * holding either the service's code or one of the helper's negative codes.
 */
package com.android.game;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (billing API 3, in-app items). Every purchase,
 * bought or owned, is checked against the app's public key (SHA1withRSA over the purchase data);
 * one that doesn't verify is refused. Listeners are called on the UI thread.
 */
public class IabHelper {
	public static final int BILLING_API = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final int BILLING_RESPONSE_OK = 0;

	// the helper's own response codes
	public static final int ERROR_REMOTE = -1001;
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_VERIFICATION_FAILED = -1003;
	public static final int ERROR_USER_CANCELLED = -1004;
	public static final int ERROR_UNAVAILABLE = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabPurchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, IabInventory inventory);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever worker thread finished
	 * the job.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mConnection;
	/**
	 * Volatile because the connection callbacks write it while worker threads read it.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * Setup may start only once per helper, even if the first attempt failed.
	 */
	private boolean mSetupStarted = false;
	private volatile boolean mDisposed = false;
	/**
	 * -1 until the first launchPurchaseFlow; handleActivityResult ignores results with any other
	 * request code.
	 */
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public Context getContext() {
		return mContext;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupStarted) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mSetupStarted = true;
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and the listener is never
				// called.
				if (mDisposed) {
					return;
				}
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int code = service.isBillingSupported(BILLING_API, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// When billing is unsupported the binder is not kept, so service() keeps
					// throwing.
					if (code == BILLING_RESPONSE_OK) {
						mService = service;
					}
					result = new IabResult(code, code == BILLING_RESPONSE_OK ? "Setup successful." : "In-app billing not supported.");
				} catch (RemoteException e) {
					result = new IabResult(ERROR_REMOTE, "RemoteException during setup.");
				}
				// Runs on the main thread, where the system delivers ServiceConnection callbacks.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// If the system reconnects the service, onServiceConnected runs again and sets the
				// binder back.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires for service
		// intents on Android 5.0 and later.
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not try to unbind a connection that was never bound.
			mConnection = null;
			listener.onIabSetupFinished(new IabResult(ERROR_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		mDisposed = true;
		if (mConnection != null) {
			mContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService service(String operation) {
		// Read once into a local, so a concurrent disconnect cannot null the binder between the
		// check and the use.
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform: " + operation);
		}
		return service;
	}

	private void postToUi(final Runnable r) {
		// mDisposed is checked when the runnable runs on the UI thread, so results from threads
		// that finish after dispose are dropped.
		mUiHandler.post(() -> { if (!mDisposed) r.run(); });
	}

	// the code may come as an int or a long; a missing one means OK
	private static int responseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// Examples: a null bundle gives -1002, a bundle without the key gives 0, a Long 7 gives 7,
		// and a String "0" gives -1002.
		return bundle == null ? ERROR_BAD_RESPONSE : code == null ? BILLING_RESPONSE_OK
				: code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Called first so that a helper that isn't set up throws on the caller's thread, before
		// any thread starts.
		service("queryInventory");
		new Thread(() -> {
			IabInventory inventory = new IabInventory();
			IabResult result;
			try {
				int code = queryPurchases(inventory, ITEM_TYPE_INAPP);
				if (code == BILLING_RESPONSE_OK && querySkuDetails) {
					code = querySkuDetails(inventory, moreSkus);
				}
				result = new IabResult(code, code == BILLING_RESPONSE_OK ? "Inventory refreshed." : "Error refreshing inventory.");
			} catch (Exception e) {
				// A JSONException gives ERROR_BAD_RESPONSE. Anything else, such as a
				// RemoteException or the IllegalStateException thrown by service() after a
				// disconnect, gives ERROR_REMOTE.
				result = new IabResult(e instanceof JSONException ? ERROR_BAD_RESPONSE : ERROR_REMOTE, "Error refreshing inventory: " + e);
			}
			final IabResult finalResult = result;
			// The inventory is passed even on failure, possibly partly filled, for example holding
			// purchases but only some SKU details.
			postToUi(() -> listener.onQueryInventoryFinished(finalResult, inventory));
		}, "IabHelper-query").start();
	}

	/** Adds the owned purchases of a type whose signature verifies; returns the service's response code. */
	public int queryPurchases(IabInventory inventory, String itemType) throws RemoteException, JSONException {
		Bundle owned = service("queryPurchases").getPurchases(BILLING_API, mContext.getPackageName(), itemType, null);
		int code = responseCode(owned);
		if (code != BILLING_RESPONSE_OK) {
			return code;
		}
		ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The three lists must be parallel and of equal length; otherwise nothing at all is added.
		if (skus == null || data == null || signatures == null || data.size() != skus.size() || data.size() != signatures.size()) {
			return ERROR_BAD_RESPONSE;
		}
		for (int i = 0; i < data.size(); i++) {
			// A purchase that fails verification is only left out; the query as a whole still
			// succeeds.
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inventory.addPurchase(new IabPurchase(itemType, data.get(i)));
			} else {
				GameActivity.logError("IAP: owned purchase left out, its signature does not verify: " + skus.get(i));
			}
		}
		return BILLING_RESPONSE_OK;
	}

	private int querySkuDetails(IabInventory inventory, List<String> skus) throws RemoteException, JSONException {
		// A null or empty list returns OK without calling the service.
		if (skus == null || skus.isEmpty()) {
			return BILLING_RESPONSE_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = service("querySkuDetails").getSkuDetails(BILLING_API, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int code = responseCode(answer);
		ArrayList<String> details = code == BILLING_RESPONSE_OK ? answer.getStringArrayList("DETAILS_LIST") : null;
		if (details == null) {
			// Example: code 0 with no DETAILS_LIST gives -1002, while code 6 is returned as 6.
			return code == BILLING_RESPONSE_OK ? ERROR_BAD_RESPONSE : code;
		}
		for (String json : details) {
			inventory.addSkuDetails(new IabSkuDetails(json));
		}
		return BILLING_RESPONSE_OK;
	}

	// the buy screen's answer comes to handleActivityResult; a refusal is posted to the listener
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = service("launchPurchaseFlow");
		// Both are stored before the buy intent is requested, so the activity result can be
		// matched to this flow.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		IabResult refusal;
		try {
			Bundle answer = service.getBuyIntent(BILLING_API, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int code = responseCode(answer);
			if (code == BILLING_RESPONSE_OK) {
				PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
				// The buy screen's result comes back to the activity's onActivityResult with this
				// request code. A missing BUY_INTENT or a failure to send it lands in the catch
				// below.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			refusal = new IabResult(code, "Unable to buy " + sku + ".");
		} catch (Exception e) {
			refusal = new IabResult(ERROR_REMOTE, "Could not start buying " + sku + ": " + e);
		}
		// the flow ends with the refusal: a later activity result is still checked, but reported to no one
		mPurchaseListener = null;
		final IabResult result = refusal;
		if (listener != null) {
			postToUi(() -> listener.onIabPurchaseFinished(result, null));
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// mRequestCode stays set after the flow, so a later result with the same code is handled
		// again, but with no listener.
		if (requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so each flow reports to its listener at most once.
		mPurchaseListener = null;
		IabPurchase purchase = null;
		IabResult result;
		// A null intent gives -1002. Missing extras count as an empty bundle, which gives 0, so
		// RESULT_OK then goes on to read the purchase. Example: RESULT_OK with RESPONSE_CODE 7
		// yields IabResult(7, "Purchase failed.").
		int code = data == null ? ERROR_BAD_RESPONSE : responseCode(data.getExtras() == null ? new Bundle() : data.getExtras());
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(ERROR_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(ERROR_BAD_RESPONSE, "Unknown purchase result code: " + resultCode + ".");
		} else if (code != BILLING_RESPONSE_OK) {
			result = new IabResult(code, "Purchase failed.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || signature == null) {
				result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new IabPurchase(ITEM_TYPE_INAPP, purchaseData);
					result = new IabResult(BILLING_RESPONSE_OK, "Purchase successful.");
				} catch (JSONException e) {
					result = new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data.");
				}
			}
		}
		// Only a verified, parsed purchase is recorded. A RuntimeException from the recording is
		// caught, so the listener is still called.
		if (purchase != null) {
			try {
				AmplitudeManager.sharedManager().recordInAppPurchaseBuyEvent(purchase, data);
			} catch (RuntimeException e) {
				GameActivity.logError("IAP: recording the purchase failed: " + e);
			}
		} else {
			GameActivity.logError("IAP: purchase refused: " + result);
		}
		if (listener != null) {
			// Called directly on the caller's thread rather than through postToUi.
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
		// The binder is taken on the caller's thread, and the worker thread uses that instance
		// even if the service later disconnects.
		final IInAppBillingService service = service("consume");
		final String packageName = mContext.getPackageName();
		new Thread(() -> {
			IabResult result;
			try {
				// The token comes from the purchase and is empty when the purchase data had no
				// purchaseToken.
				int code = service.consumePurchase(BILLING_API, packageName, purchase.getToken());
				result = new IabResult(code, (code == BILLING_RESPONSE_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
			} catch (Exception e) {
				result = new IabResult(ERROR_REMOTE, "Error consuming " + purchase.getSku() + ": " + e);
			}
			final IabResult finalResult = result;
			postToUi(() -> listener.onConsumeFinished(purchase, finalResult));
		}, "IabHelper-consume").start();
	}

	// any failure (bad key, bad signature) means not verified
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded on every call, so a malformed key makes every verification return
			// false.
			byte[] key = Base64.decode(mPublicKey, Base64.DEFAULT);
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// The signature is checked over the UTF-8 bytes of the purchase data exactly as
			// received.
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			GameActivity.logError("IAP: signature not verified: " + e);
			return false;
		}
	}
}
