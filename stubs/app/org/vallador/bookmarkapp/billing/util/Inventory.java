// Stand-in for the in-app billing helper (the store's billing service): the owned items and item
// listings the store reported. The stand-in store reports none of either.
package org.vallador.bookmarkapp.billing.util;

import java.util.Collections;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;
    private final Map<String, SkuDetails> skuDetails;

    Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> skuDetails) {
        this.purchases = Collections.unmodifiableMap(purchases);
        this.skuDetails = Collections.unmodifiableMap(skuDetails);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
