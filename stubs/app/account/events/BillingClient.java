// Stand-in for the Google Play billing service, which is absent here (README, "Stand-ins").
package app.account.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing service, which is absent here. It answers as the store
 * does for a user who has paid nothing: setup succeeds, the inventory is empty, and no purchase
 * flow completes. Only a test's own call to holdPurchase puts a purchase in the inventory.
 */
public class BillingClient {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryReceived(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** Purchases the store holds for this device; none unless a test hands one in. */
    private static final List<Purchase> heldPurchases = new ArrayList<Purchase>();

    private boolean debug;
    private String debugTag = "BillingClient";

    public BillingClient(Context context, String publicKey) {
    }

    public static void holdPurchase(Purchase purchase) {
        heldPurchases.add(purchase);
    }

    public static String getResponseDescription(int code) {
        switch (code) {
            case RESULT_OK:
                return "OK";
            case RESULT_BILLING_UNAVAILABLE:
                return "Billing Unavailable";
            default:
                return "Unknown response " + code;
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debug = enable;
        debugTag = tag;
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    public boolean supportsSubscriptions() {
        return true;
    }

    /**
     * The listener runs on the caller's thread before this method returns, unlike the real store
     * client, whose inventory query finishes in the background; the inventory lists each purchase
     * handed to holdPurchase and not yet consumed.
     */
    public void queryInventoryAsync(InventoryListener listener) {
        Inventory inventory = new Inventory();
        for (Purchase purchase : heldPurchases) {
            inventory.addPurchase(purchase);
        }
        listener.onInventoryReceived(new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /**
     * No store takes payment here, so the flow always ends without a purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, PurchaseListener listener, String payload) {
        if (debug) {
            Log.d(debugTag, "Purchase of " + sku + " (" + itemType + ") not made: no store");
        }
        listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "No purchase was made."), null);
    }

    /**
     * This also calls back at once, and later inventory queries no longer list the purchase.
     */
    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        heldPurchases.remove(purchase);
        listener.onConsumeFinished(purchase, new BillingResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
