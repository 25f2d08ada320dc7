/*
 * Stand-in for the Play Store's in-app billing service (billing API 3), which lives in the Play
 * Store app and cannot run here. Under Robolectric, binding its intent connects with a null binder
 * and Stub.asInterface hands back the small store below, one per Application (so one per test):
 * in-app billing is supported, SKU details come from catalogue.json beside this file, a buy request
 * is answered "user cancelled" (nothing is paid here) and nothing is owned. Only a test's own call,
 * Stub.addOwnedPurchase, marks a purchase owned; the store keeps what it is given and signs nothing.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub implements IInAppBillingService {
		private static final Map<Object, Store> STORES = new WeakHashMap<Object, Store>();

		public static IInAppBillingService asInterface(IBinder binder) {
			return store();
		}

		/** For tests: marks a purchase owned (its purchase data JSON and a signature) in this Application's store. */
		public static void addOwnedPurchase(String sku, String purchaseData, String signature) {
			store().addOwned(sku, purchaseData, signature);
		}

		private static synchronized Store store() {
			return STORES.computeIfAbsent(ActivityThread.currentApplication(), app -> new Store());
		}

		private static final class Store extends Stub {
			private static final String TAG = "BillingService";
			private final Map<String, String> catalogue = new HashMap<String, String>();
			private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // sku -> {data, signature}

			Store() {
				try (InputStream in = IInAppBillingService.class.getResourceAsStream("catalogue.json")) {
					JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i).put("type", "inapp");
						catalogue.put(item.getString("productId"), item.toString());
					}
				} catch (Exception e) {
					Log.e(TAG, "cannot read catalogue.json", e);
				}
			}

			private static int check(int apiVersion, String type) {
				return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
			}

			private static Bundle answer(int code) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", code);
				return bundle;
			}

			synchronized void addOwned(String sku, String purchaseData, String signature) {
				Log.i(TAG, "test marks owned: " + sku);
				owned.put(sku, new String[] { purchaseData, signature });
			}

			@Override
			public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
				int code = check(apiVersion, type);
				Log.i(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ") -> " + code);
				return code;
			}

			@Override
			public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
				int code = ids == null ? 5 : check(apiVersion, type);
				Bundle bundle = answer(code);
				if (code == 0) {
					ArrayList<String> details = new ArrayList<String>();
					for (String id : ids) {
						if (catalogue.containsKey(id)) {
							details.add(catalogue.get(id));
						}
					}
					bundle.putStringArrayList("DETAILS_LIST", details);
				}
				Log.i(TAG, "getSkuDetails(" + type + ", " + ids + ") -> " + code);
				return bundle;
			}

			@Override
			public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				int code = check(apiVersion, type);
				if (code == 0) {
					code = catalogue.containsKey(sku) ? 1 : 4; // user cancelled, or item unavailable
				}
				Log.i(TAG, "getBuyIntent(" + sku + ", " + type + ") -> " + code);
				return answer(code);
			}

			@Override
			public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
					String continuationToken) {
				int code = check(apiVersion, type);
				Bundle bundle = answer(code);
				if (code == 0) {
					ArrayList<String> data = new ArrayList<String>();
					ArrayList<String> signatures = new ArrayList<String>();
					for (String[] purchase : owned.values()) {
						data.add(purchase[0]);
						signatures.add(purchase[1]);
					}
					bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
					bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
					bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				}
				Log.i(TAG, "getPurchases(" + type + ") -> " + code + ", owned " + owned.keySet());
				return bundle;
			}

			@Override
			public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				int code = 8; // item not owned
				for (Map.Entry<String, String[]> entry : owned.entrySet()) {
					if (purchaseToken != null && purchaseToken.equals(tokenOf(entry.getValue()[0]))) {
						owned.remove(entry.getKey());
						code = 0;
						break;
					}
				}
				Log.i(TAG, "consumePurchase(" + purchaseToken + ") -> " + code);
				return code;
			}

			private static String tokenOf(String purchaseData) {
				try {
					return new JSONObject(purchaseData).optString("purchaseToken", null);
				} catch (Exception e) {
					return null;
				}
			}
		}
	}
}
