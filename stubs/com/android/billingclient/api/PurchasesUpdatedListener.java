// Stand-in for the Google Play Billing Library: answers unpaid; only a test's own call may record a purchase.
package com.android.billingclient.api;

import java.util.List;

/**
 * How a purchase flow ended, on the main looper; purchases is null unless the code is OK.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
