// Stand-in for the in-app billing helper (the store's billing service): an item's store listing.
// The stand-in store lists none.
package org.vallador.bookmarkapp.billing.util;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
