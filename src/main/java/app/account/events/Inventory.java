/*
 * Collects product details and purchases, each in a map keyed by its SKU or product id, so one can
 * be looked up by id or purchased SKUs listed by item type.
 */
package app.account.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsById = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchasesById = new HashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase p) {
        // A second purchase with the same SKU replaces the first.
        purchasesById.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsById.put(d.getProductId(), d);
    }

    /**
     * The order of the list follows the HashMap and is not fixed.
     */
    List<String> getSkusByItemType(String itemType){
        List<String> skuList = new ArrayList<String>();
        for(Purchase p : purchasesById.values())
            if (p.getItemType().equals(itemType))
                skuList.add(p.getSku());
        return skuList;
    }

    public Purchase getPurchase(String sku){
        return purchasesById.get(sku);
    }
}
