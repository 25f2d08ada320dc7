/*
 * Checks the store manager against the billing service used in tests. Startup enables the store
 * and loads the catalogue, and unknown products get fallback values. A store that can't bind is
 * disabled and set up again when a purchase is tried. A cancelled purchase ends the flow.
 * Purchases signed with a foreign key are refused on purchase and left out on restore, so the
 * engine never hears of them. purchaseSignedElsewhere builds such a purchase, while engineHeardOf
 * and logged read the logs to confirm what was and wasn't reported.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class IabManagerTest extends GameTest {
    static final String BASE = IabManager.kProductBasicPack;
    static final String SALE = IabManager.kProductMegaPackSale;

    /** Purchase data signed by a key pair of the test's own, which the app's key must refuse. */
    static String[] purchaseSignedElsewhere(String sku) throws Exception {
        // The JSON holds just the product id, a token, and purchase state 0, which is enough for
        // the purchase and restore paths to parse it.
        String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit pair is made on every call, so its signature can never match the app's
        // public key.
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 signature on one line with no line breaks.
        return new String[] { data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP) };
    }

    static boolean engineHeardOf(String sku) {
        // Matching by substring catches any engine call that mentions the product, whatever its
        // form.
        return engine().stream().anyMatch(call -> call.contains(sku));
    }

    static long logged(String line) {
        // Counts exact matches, so a message logged twice shows up as 2.
        return messages("GameActivity").stream().filter(line::equals).count();
    }

    @Test
    public void storeIsEnabledAndTheCatalogueLoaded() throws Exception {
        start();

        assertTrue(engine().contains("IabManager.nativeSetIabEnabled true"));
        assertEquals("$3.99", IabManager.getCostOfProduct(BASE));
        assertEquals(3.99, IabManager.getPriceOfProduct(BASE), 1e-9);
        assertEquals("Trickle Diamonds", IabManager.getNameOfProduct(BASE));
        assertEquals("USD", IabManager.getCurrencyOfProduct(BASE));
        assertEquals("$24.99", IabManager.getCostOfProduct(SALE));
        assertEquals(24.99, IabManager.getPriceOfProduct(SALE), 1e-9);
        assertEquals("Ocean Diamonds Sale", IabManager.getNameOfProduct(SALE));
        assertEquals("USD", IabManager.getCurrencyOfProduct(SALE));

        // Unknown products get fallbacks: "-" for cost, -1 for price, and empty strings for name
        // and currency.
        assertEquals("-", IabManager.getCostOfProduct("no.such.product"));
        assertEquals(-1, IabManager.getPriceOfProduct("no.such.product"), 0);
        assertEquals("", IabManager.getNameOfProduct("no.such.product"));
        assertEquals("", IabManager.getCurrencyOfProduct("no.such.product"));
    }

    @Test
    public void storeThatCannotBeBoundIsDisabledAndSetUpAgainOnBuying() throws Exception {
        // Binding to the billing action fails from here on, so setup reports the store as
        // disabled.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // The activity is built directly because start() waits for the store to be enabled, which
        // never happens here.
        Robolectric.buildActivity(GameActivity.class).setup();
        until(() -> engine().contains("IabManager.nativeSetIabEnabled false"));

        assertTrue(engine().contains("IabManager.nativeSetIabEnabled false"));
        assertFalse(engine().contains("IabManager.nativeSetIabEnabled true"));
        assertEquals("-", IabManager.getCostOfProduct(BASE));

        // buying on a store that isn't set up is refused by the helper; the manager sets the store up again
        IabManager.purchaseProduct(BASE);
        // The purchase triggers one more failed setup, so the disabled flag reaches the engine a
        // second time.
        assertEquals(2, engine().stream().filter("IabManager.nativeSetIabEnabled false"::equals).count());
    }

    @Test
    public void cancelledPurchaseEndsAndAnUnverifiedResultIsRefused() throws Exception {
        GameActivity activity = start();

        IabManager.purchaseProduct(BASE);
        // The purchasing flag is raised as soon as the request is made, before any answer.
        assertTrue(IabManager.isPurchasing());
        until(() -> !IabManager.isPurchasing());
        assertFalse(IabManager.isPurchasing());
        // The billing service answers the buy request with response 1, which ends the purchase and
        // clears the flag.
        assertTrue(messages("BillingService").contains("getBuyIntent(" + BASE + ", inapp) -> 1"));

        String[] purchase = purchaseSignedElsewhere(BASE);
        // The result is delivered straight to the activity with request code 201, an OK response,
        // and data signed by the foreign key.
        activity.onActivityResult(201, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));

        // The purchase is refused with the verification failure message, code -1003, logged once.
        assertEquals(1, logged("IAP: purchase refused: IabResult: Signature verification failed. (response: -1003)"));
        // No purchase event is recorded, and the product never reaches the engine.
        assertEquals(0, logged("AmplitudeManager::recordInAppPurchaseBuyEvent"));
        assertFalse(engineHeardOf(BASE));
    }

    @Test
    public void restoreLeavesOutAnUnverifiedPurchase() throws Exception {
        start();
        // the start's last inventory query runs in the background: let it end before anything is owned
        until(() -> messages("BillingService").stream().filter(line -> line.startsWith("getPurchases")).count() == 3);

        IabManager.restorePurchases();
        // With nothing owned, restore still reports an OK response.
        assertEquals(1, logged("IAP: restorePurchases BILLING_RESPONSE_RESULT_OK"));

        String[] purchase = purchaseSignedElsewhere(BASE);
        // From now on the billing service lists the foreign-signed purchase as owned.
        IInAppBillingService.Stub.addOwnedPurchase(BASE, purchase[0], purchase[1]);
        IabManager.restorePurchases();
        // This is a second path that reads owned purchases, and it checks the signature too.
        IabManager.sharedManager().getTransactionsForProduct(IabHelper.ITEM_TYPE_INAPP);

        // One left-out message comes from the second restore and one from
        // getTransactionsForProduct, which makes 2.
        assertEquals(2, logged("IAP: owned purchase left out, its signature does not verify: " + BASE));
        // Both restores end with an empty list: the first had nothing owned, and the second
        // dropped the unverified purchase.
        assertEquals(2, logged("IAP: restorePurchases tList.size(): 0"));
        assertFalse(engineHeardOf(BASE));
    }

    @Test
    public void alertShowsTheMessageWithOk() throws Exception {
        start();

        IabManager.alert("Purchase failed");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Purchase failed", shadowOf(dialog).getMessage().toString());
        // The alert has only a neutral button labelled OK.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
