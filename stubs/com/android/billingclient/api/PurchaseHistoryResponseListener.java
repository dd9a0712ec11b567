// Stand-in for the Google Play Billing Library: answers unpaid; only a test's own call may record a purchase.
package com.android.billingclient.api;

import java.util.List;

/**
 * Answer to queryPurchaseHistoryAsync, on the main looper.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases);
}
