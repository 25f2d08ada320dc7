/*
 * Runs Google Play in-app billing for the game through one lazily created IabManager shared by the
 * static and instance methods via sharedManager(). setMainActivity must come first, since setup
 * builds the IabHelper on that activity and checks that every SKU is listed as consumable or
 * non-consumable. getItemDetails then runs two detail queries, regular SKUs first and sale SKUs
 * second, and stores the results in itemsDictionary before it asks for owned purchases. Purchases
 * start in purchaseProduct, and their results come back through onActivityResult. Owned purchases
 * pass through provideContentForProduct, which reports them to native code, grants them there, and
 * consumes consumables once the grant succeeds.
 */
package com.android.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;

/**
 * State lives on one instance from sharedManager(), and the static entry points reach it through
 * that call, so all of them share the same helper, listeners and item details.
 */
public class IabManager {
	//TODO: enable or disable all IAP
	public static final boolean ENABLED = true;
	
	/**
	 * Set from outside through setIabAvailable; when false, mIabEnabled is held false too.
	 */
	private boolean mIabAvailable = false;
	/**
	 * Only true when mIabAvailable is also true, as enforced in setIabEnabled.
	 */
	private boolean mIabEnabled = false;
	
	/**
	 * Context for the IabHelper, for the purchase flow and for alert dialogs; it must be set
	 * before setup or alert run.
	 */
	private static GameActivity MAIN_ACTIVITY = null;
	/**
	 * Maps SKU to its store title, price text, numeric price and currency; it stays null until the
	 * first successful details query or setItemsDictionary, and purchaseProduct and onSignedIn
	 * treat null as a sign that setup should run again.
	 */
	Map<String, IabItem> itemsDictionary;
	private IabHelper mHelper;
	/**
	 * Created on the first sharedManager call and then reused.
	 */
	private static IabManager INSTANCE = null;
	
	/**
	 * These four listeners are built in setup and reused for every later helper call of their
	 * kind.
	 */
	private IabSetupFinishedListener mOnIabSetupFinishedListener = null;
	private IabPurchaseFinishedListener mPurchaseFinishedListener = null;
	private IabConsumeFinishedListener mOnConsumeFinishedListener = null;
	private IabQueryInventoryFinishedListener mQueryInventoryFinishedListener = null;
	
    /**
     * Count of purchase flows launched but not yet finished: purchaseProduct adds one after a
     * launch that didn't throw, onIabPurchaseFinished takes one away, and setup resets it to 0.
     */
    private static int transactions;
    
    /**
     * Request code handed to launchPurchaseFlow; the same code returns through onActivityResult
     * into handleActivityResult.
     */
    private static int PURCHASE_PRODUCT = 201;
    
    private static boolean DEV_MODE = false;
	/**
	 * Guards the logs that would print purchase tokens and the step-by-step traces in the price
	 * lookups.
	 */
	private static boolean DEBUG = false;

	
	//TODO: put updated purchase id's here for production
	//Google Play Purchase ID's
	static String kProductBasicPack = "com.valdano.captainplanet.tricklediamonds";
    /**
     * Each sale SKU pairs with the pack above it; getBasicSkus lists the regular packs,
     * getExtraSkus the sale ones, and both sets appear in getConsumableSkus.
     */
    static String kProductBasicPackSale = "com.valdano.captainplanet.tricklediamondssale";
    
    static String kProductMediumPack = "com.valdano.captainplanet.streamdiamonds";
    static String kProductMediumPackSale = "com.valdano.captainplanet.streamdiamondssale";
    
    static String kProductLargePack = "com.valdano.captainplanet.eruptiondiamonds";
    static String kProductLargePackSale = "com.valdano.captainplanet.eruptiondiamondssale";
    
    static String kProductMegaPack = "com.valdano.captainplanet.oceandiamonds";
    static String kProductMegaPackSale = "com.valdano.captainplanet.oceandiamondssale";
    
    /**
     * This pack and those below it have no sale variant and appear only in the basic and
     * consumable lists.
     */
    static String kProductStarterPack = "com.valdano.captainplanet.starterpack";
    
    static String kProductCarbonBank = "com.valdano.captainplanet.carbonbank";
    static String kProductDailyElementalPack = "com.valdano.captainplanet.dualpowerpack";
    static String kProductBlazingHeartPack = "com.valdano.captainplanet.blazingheart";
    static String kProductStormySeasPack = "com.valdano.captainplanet.stormyseas";
    static String kProductForestDefendersPack = "com.valdano.captainplanet.forestdefenders";
    static String kProductPrimalRagePack =	"com.valdano.captainplanet.primalrage";
    static String kProductHeartOfTheStormPack = "com.valdano.captainplanet.heartofthestorm";
    static String kProductFuriousFrostPack = "com.valdano.captainplanet.furiousfrost";
    static String kProductFlameAndIcePack = "com.valdano.captainplanet.flameandice";
    
    
    /**
     * Implemented in native game code; the primitive passed by setIabEnabled is autoboxed to
     * Boolean.
     */
    public static native void nativeSetIabEnabled(Boolean pEnabled);
    /**
     * Returns whether the native side granted the product; provideContentForProduct consumes the
     * purchase only when this is true.
     */
    public static native boolean nativeProvideContentForProduct(String pProductIdentifier);
    /**
     * Records a purchase with native code; callers pass either a hashed or a raw token.
     */
    public static native void nativeAddTransaction(String pProductIdentifier, String pToken);
	
	
	/**
	 * Never returns null, so the sharedManager() != null checks in the static methods always pass.
	 */
	public static IabManager sharedManager() {
		INSTANCE = INSTANCE != null ? INSTANCE : new IabManager();
		return INSTANCE;
	}
	
	public void setup() {
		GameActivity.logDebug("IAP: setup");
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// A new helper is built on every call, including the repeated calls from purchaseProduct
		// and onSignedIn.
		mHelper = new IabHelper(MAIN_ACTIVITY, base64EncodedPublicKey);
		mOnIabSetupFinishedListener = new IabSetupFinishedListener();
		mPurchaseFinishedListener = new IabPurchaseFinishedListener();
		mOnConsumeFinishedListener = new IabConsumeFinishedListener();
		mQueryInventoryFinishedListener = new IabQueryInventoryFinishedListener();

		// Clears the in-flight purchase count, so isPurchasing reports false after a re-setup.
		transactions = 0;
		
		if (mHelper != null) {
			try {
				// Setup finishes asynchronously; its outcome goes to mOnIabSetupFinishedListener,
				// and the SKU check below runs without waiting for it.
				mHelper.startSetup(mOnIabSetupFinishedListener);
			} catch (IllegalStateException e) {
				// Any exception is logged and swallowed, so the SKU check below still runs.
				GameActivity.logError("IAP: setup Helper already set up.");
			} catch (Exception e) {
				GameActivity.logError("IAP: setup Unknown exception: " + e.toString());
				e.printStackTrace();
			}
		}
		
		// check that every SKU is configured as consumable or non-consumable
		List<String> skus = getBasicSkus();
		List<String> consumables = getConsumableSkus();
		List<String> nonConsumables = getNonConsumableSkus();
		// Safe to add to, because getBasicSkus builds a new list on each call; the result holds
		// the 14 regular SKUs plus the 4 sale SKUs.
		skus.addAll(getExtraSkus());
		
		for (int i=0; i<skus.size(); i++) {
			String sku = skus.get(i);
			boolean isConsumable = consumables.contains(sku);
			boolean isNonConsumable = nonConsumables.contains(sku);
			
			// For example, a SKU added to getBasicSkus but not to getConsumableSkus makes the app
			// end the process here on every start.
			if (!isConsumable && !isNonConsumable) {
				GameActivity.logError("IAP: terminate because IAP has not been configured properly: " + sku);
				Cocos2dxHelper.terminateProcessNow();
			}
		}
		
		GameActivity.logDebug("end");
	}
	
	public static GameActivity getMainActivity() {
		return MAIN_ACTIVITY;
	}
	
	public static void setMainActivity(GameActivity pMainActivity) {
		IabManager.MAIN_ACTIVITY = pMainActivity;
	}
	
	/**
	 * Returns the stored flag only; it never queries the store.
	 */
	public boolean getIabEnabled() {
		if(!mIabEnabled && mHelper != null) {
			mHelper.getContext();
		}
		return mIabEnabled;
	}
	
	/**
	 * Turning availability off also forces enabled off and notifies native code; turning it on
	 * leaves the enabled flag as it was.
	 */
	public void setIabAvailable(boolean pAvailable) {
		GameActivity.logDebug("IAP: setIabAvailable pEnabled: " + (pAvailable ? "true" : "false")); 
			
		this.mIabAvailable = pAvailable;
		if(!this.mIabAvailable) {
			this.setIabEnabled(false);
		}
	}
	
	public void setIabEnabled(boolean pEnabled) {
		GameActivity.logDebug("IAP: setIabEnabled pEnabled: " + (pEnabled ? "true" : "false")); 
		GameActivity.logDebug("IAP: setIabEnabled mIabAvailable: " + (mIabAvailable ? "true" : "false")); 
			
		// Example: with mIabAvailable false, setIabEnabled(true) stores false.
		this.mIabEnabled = mIabAvailable && pEnabled;
		
		GameActivity.logDebug("IAP: setIabEnabled mIabEnabled: " +(mIabEnabled ? "true" : "false")); 
			
		// Native code is told on every call, even when the value did not change.
		IabManager.nativeSetIabEnabled(mIabEnabled);
	}
	
	public Map<String, IabItem> getItemsDictionary() {
		return itemsDictionary;
	}
	
	public void setItemsDictionary(Map<String, IabItem> pItemsDictionary) {
		this.itemsDictionary = pItemsDictionary;
	}
	
	//activity life cycle handling
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			try {
				mHelper.handleActivityResult(requestCode, resultCode, data);
			} catch (IllegalStateException e) {
				GameActivity.logError("IAP: onActivityResult illegal state exception.");
			} catch (Exception e) {
				GameActivity.logError("IAP: onActivityResult unknown exception: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pairs with the increment in purchaseProduct; there is no floor, so an extra call drives the
	 * count below zero.
	 */
	public void onIabPurchaseFinished() {
		transactions--;
	}
	
	/**
	 * Asks for owned purchases; the result is handled by mQueryInventoryFinishedListener.
	 */
	public void queryInventoryAsync() {
		if (mHelper != null) {
			try {
				mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
			} catch (IllegalStateException e) {
				GameActivity.logError("IAP: queryInventoryAsync illegal state exception.");
			} catch (Exception e) {
				GameActivity.logError("IAP: queryInventoryAsync unknown exception: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	// loads the details of the basic SKUs, then of the sale SKUs, then queries the inventory
	public void getItemDetails() {
		if (mHelper != null) {
			List<String> baseSKUs = this.getBasicSkus();
			try {
				// The true argument requests details for the listed SKUs, which the callback reads
				// back through getSkuDetails.
				mHelper.queryInventoryAsync(true, baseSKUs, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {
						GameActivity.logDebug("IAP: getItemDetails Query inventory finished.");
			
						// Returning here also skips the sale-SKU query and the owned-purchase
						// query nested below.
						if (result.isFailure()) {
							GameActivity.logDebug("IAP: getItemDetails Failed to query inventory: " + result);
							return;
						}
						GameActivity.logDebug("IAP: getItemDetails Query inventory was successful.");
			
						// Created only when missing, so entries from an earlier run stay and are
						// overwritten SKU by SKU.
						if(itemsDictionary == null) {
							itemsDictionary = new HashMap<String, IabItem>();
						}
			
						if(inventory != null) {
							List<String> baseSKUs = getBasicSkus();
							int baseSKUsNum = baseSKUs.size();
					
							for(int i=0;i < baseSKUsNum;i++) {
								String tSku = baseSKUs.get(i);
								IabSkuDetails tDetails = inventory.getSkuDetails(tSku);
								// A SKU the store does not know has no details and is skipped, so
								// lookups for it return the fallback values.
								if(tDetails != null) {
									IabItem tItem = new IabItem();
									tItem.title = tDetails.getTitle();
									GameActivity.logDebug("IAP: getItemDetails tItem.title: " + tItem.title);
									tItem.price = tDetails.getPrice();
									GameActivity.logDebug("IAP: getItemDetails tItem.price: " + tItem.price);
									// Store prices come in micros; for example, 990000 micros
									// becomes 0.99.
									tItem.priceDouble = tDetails.getPriceAmountMicros() / 1000000.0;
									GameActivity.logDebug("IAP: getItemDetails tItem.priceDouble: " + tItem.priceDouble);
									tItem.currency = tDetails.getPriceCurrencyCode();
									itemsDictionary.put(tSku, tItem);
								}
							}
						}
						GameActivity.logDebug("IAP: getItemDetails itemsDictionary.size(): " + itemsDictionary.size());
						
						List<String> moreSkus = getExtraSkus();
						try {
							// Nested inside the first callback so it starts only after the
							// regular-SKU query has finished.
							mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
								
								@Override
								public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {
									GameActivity.logDebug("IAP: getItemDetails Query inventory finished.");
						
									if (result.isFailure()) {
										GameActivity.logDebug("IAP: getItemDetails Failed to query inventory: " + result);
										return;
									}
									GameActivity.logDebug("IAP: getItemDetails Query inventory was successful.");
						
									if(itemsDictionary == null) {
										itemsDictionary = new HashMap<String, IabItem>();
									}
						
									if(inventory != null) {
										List<String> extraSKUs = getExtraSkus();
										int extraSKUsNum = extraSKUs.size();
								
										for(int i=0;i < extraSKUsNum;i++) {
											String tSku = extraSKUs.get(i);
											IabSkuDetails tDetails = inventory.getSkuDetails(tSku);
											if(tDetails != null) {
												IabItem tItem = new IabItem();
												tItem.title = tDetails.getTitle();
												GameActivity.logDebug("IAP: getItemDetails tItem.title: " + tItem.title);
												tItem.price = tDetails.getPrice();
												GameActivity.logDebug("IAP: getItemDetails tItem.price: " + tItem.price);
												tItem.priceDouble = tDetails.getPriceAmountMicros() / 1000000.0;
												GameActivity.logDebug("IAP: getItemDetails tItem.priceDouble: " + tItem.priceDouble);
												tItem.currency = tDetails.getPriceCurrencyCode();
												itemsDictionary.put(tSku, tItem);
											}
										}
									}
									GameActivity.logDebug("IAP: getItemDetails itemsDictionary.size(): " + itemsDictionary.size());
									
									GameActivity.logDebug("IAP: getItemDetails Setup successful. Querying inventory.");
									// Runs only after both detail queries have succeeded.
									queryInventoryAsync();
								}
							});
						} catch (IllegalStateException e) {
							GameActivity.logError("IAP: getItemDetails illegal state exception.");
						} catch (NullPointerException e) {
							GameActivity.logError("IAP: getItemDetails null pointer exception."); 
						} catch (Exception e) {
							GameActivity.logError("IAP: getItemDetails unknown exception: " + e.toString());
							e.printStackTrace();
						}
					}
				});
			} catch (IllegalStateException e) {
				GameActivity.logError("IAP: getItemDetails illegal state exception.");
			} catch (NullPointerException e) {
				GameActivity.logError("IAP: getItemDetails null pointer exception."); 
			} catch (Exception e) {
				GameActivity.logError("IAP: getItemDetails unknown exception: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Queries owned purchases synchronously and grants each one again through
     * provideContentForProduct.
     */
    public static void restorePurchases() {
    	GameActivity.logDebug("IAP: restorePurchases");
    	
		if (sharedManager().mHelper != null) {
			IabInventory inv = new IabInventory();
			// Starting from a non-OK code means any exception below leaves response unchanged and
			// skips processing.
			int response = IabHelper.ERROR_VERIFICATION_FAILED;
			try {
				response = sharedManager().mHelper.queryPurchases(inv, "inapp");
			} catch (RemoteException e) {
				GameActivity.logError("IAP: restorePurchases RemoteException when looking up purchases.");
			} catch (JSONException e) {
				GameActivity.logError("IAP: restorePurchases JSONException when looking up purchases.");
			} catch (NullPointerException e) {
				GameActivity.logError("IAP: restorePurchases NullPointerException when looking up purchases.");
			} catch (Exception e) {
				GameActivity.logError("IAP: restorePurchases Exception when looking up purchases: " + e.toString());
				e.printStackTrace();
			}
			if (response == IabHelper.BILLING_RESPONSE_OK) {
				GameActivity.logDebug("IAP: restorePurchases BILLING_RESPONSE_RESULT_OK");
				
				// This list is only logged; the grants below come from getAllPurchases.
				List<String> tSKUs = inv.getAllOwnedSkus();
				GameActivity.logDebug("IAP: restorePurchases tSKUs.size(): " + tSKUs.size());
				
				for(int i=0;i < tSKUs.size();i++) {
					String tSKU = tSKUs.get(i);
					GameActivity.logDebug("IAP: restorePurchases tSKU: " + tSKU);
				}
				
				List<IabPurchase> tList = inv.getAllPurchases();
				GameActivity.logDebug("IAP: restorePurchases tList.size(): " + tList.size());
				
				for(int i=0;i < tList.size();i++) {
					IabPurchase tPurchase = tList.get(i);
					GameActivity.logDebug("IAP: restorePurchases tPurchase.getSku(): " + tPurchase.getSku());
					if(DEBUG) { GameActivity.logDebug("IAP: restorePurchases tPurchase.getToken(): " + tPurchase.getToken()); }
					GameActivity.logDebug("IAP: restorePurchases tPurchase.getItemType(): " + tPurchase.getItemType());
					
					// Every owned purchase is reported and granted; consumables are consumed again
					// when the grant succeeds, and a purchase whose grant failed shows up on the
					// next restore.
					sharedManager().provideContentForProduct(tPurchase.getSku(), tPurchase);
				}
			}
		}
    }
    
    /**
     * Starts the store purchase flow for one SKU; the result arrives through onActivityResult and
     * mPurchaseFinishedListener.
     */
    public static void purchaseProduct(String pProductIdentifier) {
    	if(sharedManager() != null) {
			if(getMainActivity() != null)
			{
				if (sharedManager().mHelper != null && sharedManager().mPurchaseFinishedListener != null) {
					try {
						// The last argument is an empty developer payload.
						sharedManager().mHelper.launchPurchaseFlow(getMainActivity(), pProductIdentifier, PURCHASE_PRODUCT, sharedManager().mPurchaseFinishedListener, "");
						// Counted only when the launch did not throw, so a failed launch never
						// marks a purchase as in progress.
						transactions++;
					} catch (IllegalStateException e) {
						GameActivity.logError("IAP: purchaseProduct illegal state exception thrown: " + e.getLocalizedMessage());
						//display sign in screen
						KGooglePlayManager.authenticate();
						GameActivity.logDebug("IAP: itemsDictionary: " + sharedManager().itemsDictionary);
						//if sign in doesnt fix then re-setup iab
						if(sharedManager().itemsDictionary == null) {
							// Setup runs again only when item details never loaded; otherwise the
							// exception is only logged after the sign-in prompt.
							sharedManager().setup();
						}
					} catch (NullPointerException e) {
						GameActivity.logError("IAP: purchaseProduct null pointer exception thrown: " + e.getLocalizedMessage());
					} catch (Exception e) {
						GameActivity.logError("IAP: purchaseProduct unknown exception thrown: " + e.toString());
						e.printStackTrace();
					}
				}
			}
    	}
    }
    
    /**
     * True while at least one launched purchase has not reached onIabPurchaseFinished.
     */
    public static boolean isPurchasing() {
    	return transactions > 0;
    }
    
    /**
     * Asynchronous; the outcome goes to mOnConsumeFinishedListener, and exceptions are logged, not
     * rethrown.
     */
    private void consumePurchase(IabPurchase pPurchase) {
		if (mHelper != null && mOnConsumeFinishedListener != null) {
			try {
				mHelper.consumeAsync(pPurchase, mOnConsumeFinishedListener);
			} catch (IllegalStateException e) { 
				GameActivity.logError("IAP: consumePurchase illegal state exception thrown"); 
			} catch (Exception e) {
				GameActivity.logError("IAP: consumePurchase unknown exception thrown: " + e.toString());
				e.printStackTrace();
			}
		}
    }
    
    // records the transaction, grants the product and consumes consumable purchases
    public void provideContentForProduct(String pProductIdentifier, IabPurchase purchase) {
    	final String productId = pProductIdentifier;
    	// The value recorded as the transaction is the purchase SKU, not an order id.
    	final String transactionId = purchase.getSku();
    	// Only an MD5 hash of the purchase token is passed to native code here, while
    	// getTransactionsForProduct passes the raw token.
    	final String hash = PlatformUtils.md5(purchase.getToken());
		addTransaction(transactionId, hash);

		// The transaction is recorded before this grant, so it is recorded even when the grant
		// returns false.
		final boolean result = IabManager.nativeProvideContentForProduct(productId);
		GameActivity.logDebug("IAP: provideContentForProduct result: " + result);
		// When the grant fails, the purchase is not consumed and stays owned, so restorePurchases
		// will offer it again.
		if (result) {
			boolean isConsumable = getConsumableSkus().contains(purchase.getSku());
			boolean isNonConsumable = getNonConsumableSkus().contains(purchase.getSku());
    	
			// A SKU in neither list is only logged here and is neither consumed nor granted again.
			if(!isConsumable && !isNonConsumable) {
				GameActivity.logError("IAP: provideContentForProduct: IAP has not been configured properly");
			}
			if(isConsumable) {
				GameActivity.logDebug("IAP: provideContentForProduct");
				final IabPurchase purchaseFinal = purchase;
				// Consumption is posted to the UI thread of GameActivity.INSTANCE instead of
				// running on the caller's thread.
				GameActivity.INSTANCE.runOnUiThread(new Runnable() {
					public void run() {
						consumePurchase(purchaseFinal);
					}
				});
			}
		}
    }
    
	/**
	 * Returns the store's price text for a SKU, or "-" when details are missing.
	 */
	public static String getCostOfProduct(String pProductIdentifier) {
		if(DEBUG) { GameActivity.logDebug("IAP: getCostOfProduct pProductIdentifier: " + pProductIdentifier); }
		
		if(IabManager.sharedManager() != null) {
			if(DEBUG) { GameActivity.logDebug("IAP: getCostOfProduct sharedManager NOT NULL"); }
			
			// Product identifiers are used directly as SKUs, matching getIdBySKU.
			String sku = pProductIdentifier;
			
			if(DEBUG) { GameActivity.logDebug("IAP: getCostOfProduct sku: " + sku); }

			if (IabManager.sharedManager().itemsDictionary != null) {
				if(DEBUG) { GameActivity.logDebug("IAP: getCostOfProduct sharedManager().itemsDictionary NOT NULL"); }
				
				IabItem tItem = IabManager.sharedManager().itemsDictionary.get(sku);
				if (tItem != null) {
					if(DEBUG) { GameActivity.logDebug("IAP: getCostOfProduct tItem NOT NULL"); }
					return tItem.price;
				}
			}
		}
		return "-";
	}
	
	/**
	 * Returns the numeric price from the details query, or -1 when the SKU has no loaded details.
	 */
	public static double getPriceOfProduct(String pProductIdentifier) {
		if(DEBUG) { GameActivity.logDebug("IAP: getPriceOfProduct pProductIdentifier: " + pProductIdentifier); }
		
		if(IabManager.sharedManager() != null) {
			if(DEBUG) { GameActivity.logDebug("IAP: getPriceOfProduct sharedManager NOT NULL"); }
			
			String sku = pProductIdentifier;
			
			if(DEBUG) { GameActivity.logDebug("IAP: getPriceOfProduct sku: " + sku); }

			if (IabManager.sharedManager().itemsDictionary != null) {
				if(DEBUG) { GameActivity.logDebug("IAP: getPriceOfProduct sharedManager().itemsDictionary NOT NULL"); }
				
				IabItem tItem = IabManager.sharedManager().itemsDictionary.get(sku);
				if (tItem != null) {
					if(DEBUG) { GameActivity.logDebug("IAP: getPriceOfProduct tItem NOT NULL"); }
					return tItem.priceDouble;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the store title, or an empty string when the SKU has no loaded details.
	 */
	public static String getNameOfProduct(String pProductIdentifier) {
		if(DEBUG) { GameActivity.logDebug("IAP: getNameOfProduct pProductIdentifier: " + pProductIdentifier); }
		
		if(IabManager.sharedManager() != null) {
			if(DEBUG) { GameActivity.logDebug("IAP: getNameOfProduct sharedManager NOT NULL"); }
			
			String sku = pProductIdentifier;

			if (IabManager.sharedManager().itemsDictionary != null) {
				if(DEBUG) { GameActivity.logDebug("IAP: getNameOfProduct sharedManager().itemsDictionary NOT NULL"); }
				
				IabItem tItem = IabManager.sharedManager().itemsDictionary.get(sku);
				if (tItem != null) {
					if(DEBUG) { GameActivity.logDebug("IAP: getNameOfProduct tItem NOT NULL"); }
					return tItem.title;
				}
			}
		}
		return "";
	}

	/**
	 * Returns the currency code, or an empty string when the SKU has no loaded details.
	 */
	public static String getCurrencyOfProduct(String pProductIdentifier) {
		if(DEBUG) { GameActivity.logDebug("IAP: getCurrencyOfProduct pProductIdentifier: " + pProductIdentifier); }
		
		if(IabManager.sharedManager() != null) {
			if(DEBUG) { GameActivity.logDebug("IAP: getCurrencyOfProduct sharedManager NOT NULL"); }
			
			String sku = pProductIdentifier;

			if (IabManager.sharedManager().itemsDictionary != null) {
				if(DEBUG) { GameActivity.logDebug("IAP: getCurrencyOfProduct sharedManager().itemsDictionary NOT NULL"); }
				
				IabItem tItem = IabManager.sharedManager().itemsDictionary.get(sku);
				if (tItem != null) {
					if(DEBUG) { GameActivity.logDebug("IAP: getCurrencyOfProduct tItem NOT NULL"); }
					return tItem.currency;
				}
			}
		}
		return "";
	}
	
	/**
	 * Forwards to native code unchanged; provideContentForProduct uses it to send the hashed
	 * token.
	 */
	public void addTransaction(String pProductIdentifier, String pToken) {
		nativeAddTransaction(pProductIdentifier, pToken);
	}
	
	/**
	 * Looks up owned purchases synchronously and reports each one returned to native code with its
	 * raw token.
	 */
	public void getTransactionsForProduct(String pProductId) {
		GameActivity.logDebug("IAP: getTransactionsForProduct pProductId: " + pProductId);
		
		if (mHelper != null) {
			IabInventory inv = new IabInventory();
			// As in restorePurchases, starting non-OK means an exception skips the loop.
			int response = IabHelper.ERROR_VERIFICATION_FAILED;
			try {
				response = mHelper.queryPurchases(inv, pProductId);
			} catch (RemoteException e) {
				GameActivity.logError("IAP: getTransactionsForProduct RemoteException when looking up purchases.");
			} catch (JSONException e) {
				GameActivity.logError("IAP: getTransactionsForProduct JSONException when looking up purchases.");
			} catch (NullPointerException e) {
				GameActivity.logError("IAP: getTransactionsForProduct NullPointerException when looking up purchases.");
			} catch (Exception e) {
				GameActivity.logError("IAP: getTransactionsForProduct Exception when looking up purchases: " + e.toString());
				e.printStackTrace();
			}
			if (response == IabHelper.BILLING_RESPONSE_OK) {
				List<IabPurchase> tList = inv.getAllPurchases();				
				for(int i=0;i < tList.size();i++) {
					IabPurchase tPurchase = tList.get(i);
					GameActivity.logDebug("IAP: getTransactionsForProduct transactionsForProduct tPurchase.getSku(): " + tPurchase.getSku());
					if(DEBUG) { GameActivity.logDebug("IAP: getTransactionsForProduct transactionsForProduct tPurchase.getToken(): " + tPurchase.getToken()); }
					GameActivity.logDebug("IAP: getTransactionsForProduct transactionsForProduct tPurchase.getItemType(): " + tPurchase.getItemType());
					
					final String tId = tPurchase.getSku();
					nativeAddTransaction(tId, tPurchase.getToken());
				}
			}
		}
	}
	
	/**
	 * Builds a new list of the 14 regular SKUs on each call, so callers may change it.
	 */
	public List<String> getBasicSkus() { 
		List<String> skus = new ArrayList<String>();
		skus.add(kProductBasicPack); 
		skus.add(kProductMediumPack);
		skus.add(kProductLargePack);
		skus.add(kProductMegaPack);
		skus.add(kProductStarterPack);
		skus.add(kProductCarbonBank);
		skus.add(kProductDailyElementalPack);
		skus.add(kProductBlazingHeartPack);
		skus.add(kProductStormySeasPack);
		skus.add(kProductForestDefendersPack);
		skus.add(kProductPrimalRagePack);
		skus.add(kProductHeartOfTheStormPack);
		skus.add(kProductFuriousFrostPack);
		skus.add(kProductFlameAndIcePack);
		return skus;
	}
	
	/**
	 * Builds a new list of the 4 sale SKUs, queried second in getItemDetails.
	 */
	public List<String> getExtraSkus() {
		List<String> skus = new ArrayList<String>();
		skus.add(kProductBasicPackSale);
		skus.add(kProductMediumPackSale);
		skus.add(kProductLargePackSale);
		skus.add(kProductMegaPackSale);
		return skus;
	}
	
	/**
	 * Holds all 18 SKUs from the two lists above, so the check in setup passes for each of them.
	 */
	public List<String> getConsumableSkus() { 
		List<String> skus = new ArrayList<String>();
		skus.add(kProductBasicPack);
		skus.add(kProductMediumPack);
		skus.add(kProductLargePack);
		skus.add(kProductMegaPack);
		skus.add(kProductBasicPackSale);
		skus.add(kProductMediumPackSale);
		skus.add(kProductLargePackSale);
		skus.add(kProductMegaPackSale);
		skus.add(kProductStarterPack);
		skus.add(kProductCarbonBank);
		skus.add(kProductDailyElementalPack);
		skus.add(kProductBlazingHeartPack);
		skus.add(kProductStormySeasPack);
		skus.add(kProductForestDefendersPack);
		skus.add(kProductPrimalRagePack);
		skus.add(kProductHeartOfTheStormPack);
		skus.add(kProductFuriousFrostPack);
		skus.add(kProductFlameAndIcePack);
		return skus;
	}
	
	/**
	 * Empty, so every configured SKU goes down the consumable path in provideContentForProduct.
	 */
	public List<String> getNonConsumableSkus() { 
		List<String> skus = new ArrayList<String>();
		return skus; 
	}
	
	/**
	 * Identity mapping: SKUs and product identifiers are the same strings here.
	 */
	public String getIdBySKU(String pName) {
		return pName;
	}
	
    /**
     * Builds the dialog on MAIN_ACTIVITY; Android requires show() to run on the UI thread, and the
     * OK button has no listener, so it only closes the dialog.
     */
    public static void alert(String message) {
    	AlertDialog.Builder bld = new AlertDialog.Builder(MAIN_ACTIVITY);
    	bld.setMessage(message);
    	bld.setNeutralButton("OK", null);
    	GameActivity.logDebug("IAP: alert Showing alert dialog: " + message);
    	bld.create().show();
    }
    
	public void onDestroy() {
		if (mHelper != null) {
			// Releases the helper's connection; clearing mHelper afterwards makes later calls skip
			// their mHelper != null blocks.
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	/**
	 * Runs setup again only when item details were never loaded.
	 */
	public void onSignedIn() {
        // if we can't find the iab details setup iab
		if(itemsDictionary == null) {
			setup();
		}
	}
}
