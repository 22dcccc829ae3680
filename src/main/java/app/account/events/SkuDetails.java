/*
 * Keeps one product's details from a JSON string: the product id for lookups and the raw JSON for
 * toString.
 */
package app.account.events;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String productId;
    private final String originalJson;

    /**
     * Throws JSONException if the string is not a JSON object, while a missing field does not
     * throw, because optString and optLong fall back to defaults.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        JSONObject o = new JSONObject(originalJson);
        productId = o.optString("productId");
        String type = o.optString("type");
        String price = o.optString("price");
        long priceAmountMicros = o.optLong("price_amount_micros");
        String priceCurrencyCode = o.optString("price_currency_code");
        String title = o.optString("title");
        String description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + originalJson;
    }
}
