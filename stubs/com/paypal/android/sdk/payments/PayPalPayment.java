// Stand-in for the PayPal Android SDK: answers unpaid; only a test's own call may record a payment.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One payment to ask the user for; passed to PaymentActivity as an extra.
 */
public class PayPalPayment implements Serializable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    public String toString() {
        return amount + " " + currencyCode + " " + shortDescription;
    }
}
