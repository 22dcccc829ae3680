/*
 * Parses one store purchase record from its JSON into immutable fields and keeps the raw JSON for
 * toString; the caller supplies the item type, which is not read from the JSON.
 */
package app.account.events;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /**
     * Both getItemType and getType return this same value.
     */
    private final String itemType;
    private final String originalJson;
    private final String orderId;
    private final String sku;
    /**
     * Holds 0 when the JSON has no purchaseTime field.
     */
    private final long purchaseTime;
    private final String developerPayload;
    private final boolean autoRenewing;

    /**
     * itemType is "inapp" or "subs"; malformed JSON throws JSONException, while missing fields fall
     * back to optString/optLong defaults. The developer payload carries the buyer's account id.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
        // Becomes false when the JSON has no autoRenewing field.
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return itemType;
    }

    public String getType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getAccountId() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        // Prints the raw JSON, so the developer payload with the account id appears in the output
        // too.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
