// Stand-in for the in-app billing helper (the store's billing service): an owned item. The
// stand-in store never makes one.
package org.vallador.bookmarkapp.billing.util;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
