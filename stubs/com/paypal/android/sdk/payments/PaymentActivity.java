// Stand-in for the PayPal Android SDK: answers unpaid; only a test's own call may record a payment.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The payment screen. It finishes at once with RESULT_CANCELED (the user backed out), unless a test
 * has called recordPaymentForTest(true): then it finishes RESULT_OK with a PaymentConfirmation.
 */
public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

    // Set only by a test's own call.
    private static boolean testPaid = false;

    private static int paymentCount = 0;

    /**
     * Test hook: true makes the following payments complete, false makes them cancelled again. Only
     * tests call this; no app code path does.
     */
    public static void recordPaymentForTest(boolean paid) {
        testPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object payment = getIntent().getSerializableExtra(EXTRA_PAYMENT);
        if (testPaid) {
            paymentCount++;
            Log.d("PaymentActivity", "Paid: " + payment);
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation("PAY-" + paymentCount));
            setResult(RESULT_OK, result);
        } else {
            Log.d("PaymentActivity", "Cancelled: " + payment);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
