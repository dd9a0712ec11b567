// Stand-in for the Google Play Billing Library: answers unpaid; only a test's own call may record a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, owns nothing, and every purchase flow ends USER_CANCELED. All answers arrive on
 * the main looper. The one exception is a sku recorded by a test through recordPurchaseForTest:
 * from then on history queries list it and a flow for it ends OK with that purchase.
 */
public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        /**
         * Only two codes; the library defines more, such as ITEM_ALREADY_OWNED.
         */
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // Sku bought through a test's own call; null = nothing bought.
    private static String testPurchasedSku = null;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * Test hook: records sku as bought on this device's account (null clears it). Only tests call
     * this; no app code path does.
     */
    public static void recordPurchaseForTest(String sku) {
        testPurchasedSku = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // A missing listener is accepted here; the library's build throws when none was set.
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.d("BillingClient", "Billing setup finished");
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, ownedPurchases());
            }
        });
    }

    /**
     * Returns OK because the flow starts; how it ended comes later through the
     * PurchasesUpdatedListener given to the builder.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener == null)
                    return;
                String sku = params.getSku();
                if (testPurchasedSku != null && sku != null && testPurchasedSku.contentEquals(sku)) {
                    Log.d("BillingClient", "Purchase flow bought " + sku);
                    List<Purchase> bought = new ArrayList<>();
                    bought.add(new Purchase(sku));
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, bought);
                } else {
                    Log.d("BillingClient", "Purchase flow cancelled for " + sku);
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    // The recorded purchase, if any, is reported under whichever sku type is queried.
    private static List<Purchase> ownedPurchases() {
        List<Purchase> owned = new ArrayList<>();
        if (testPurchasedSku != null)
            owned.add(new Purchase(testPurchasedSku));
        return owned;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
