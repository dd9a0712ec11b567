// Stand-in for the Google Play Billing Library: answers unpaid; only a test's own call may record a purchase.
package com.android.billingclient.api;

/**
 * Connection callbacks, on the main looper.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
