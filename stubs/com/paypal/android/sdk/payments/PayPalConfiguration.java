// Stand-in for the PayPal Android SDK: answers unpaid; only a test's own call may record a payment.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

/**
 * Which PayPal environment and client id payments use; passed to PayPalService as an extra.
 */
public class PayPalConfiguration implements Serializable {

    public static final String ENVIRONMENT_PRODUCTION = "live";

    private String environment = ENVIRONMENT_PRODUCTION;
    private String clientId = "0";

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
}
