// Stand-in for the Google Play Billing Library: answers unpaid; only a test's own call may record a purchase.
package com.android.billingclient.api;

/**
 * One owned sku.
 */
public class Purchase {

    private final String sku;

    /**
     * Takes only the sku; the library's constructor takes the purchase JSON and its signature.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
