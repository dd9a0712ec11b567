// Stand-in for the Amazon In-App Purchasing SDK: answers unpaid; only a test's own call may record a purchase.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns nothing, and every purchase ends FAILED (the user backed out). Answers go to the registered
 * listener on the main looper. The one exception is a sku recorded by a test through
 * recordPurchaseForTest: from then on purchase updates list its receipt and a purchase of it ends
 * SUCCESSFUL with that receipt.
 */
public class PurchasingService {

    // Sku bought through a test's own call; null = nothing bought.
    private static String testPurchasedSku = null;

    private static PurchasingListener listener;

    /**
     * Test hook: records sku as bought on this device's account (null clears it). Only tests call
     * this; no app code path does.
     */
    public static void recordPurchaseForTest(String sku) {
        testPurchasedSku = sku;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Everything owned fits in one page, so hasMore is always false.
     */
    public static void getPurchaseUpdates(boolean reset) {
        // reset is ignored: every call lists all owned receipts, where the SDK gives only those
        // since the last call unless reset is true.
        final List<Receipt> receipts = new ArrayList<>();
        if (testPurchasedSku != null)
            receipts.add(receiptFor(testPurchasedSku));
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false));
            }
        });
    }

    /**
     * Returns nothing here; the SDK's purchase returns a RequestId.
     */
    public static void purchase(final String sku) {
        final boolean bought = testPurchasedSku != null && sku != null && testPurchasedSku.contentEquals(sku);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (bought) {
                    Log.d("PurchasingService", "Purchase of " + sku + " successful");
                    listener.onPurchaseResponse(new PurchaseResponse(
                            PurchaseResponse.RequestStatus.SUCCESSFUL, receiptFor(sku)));
                } else {
                    Log.d("PurchasingService", "Purchase of " + sku + " cancelled");
                    listener.onPurchaseResponse(new PurchaseResponse(
                            PurchaseResponse.RequestStatus.FAILED, null));
                }
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.d("PurchasingService", "Receipt " + receiptId + " " + result);
    }

    // One receipt per sku, so a repeated query gives the same id.
    private static Receipt receiptFor(String sku) {
        return new Receipt("receipt-" + sku, sku);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
