// Stand-in for the Amazon In-App Purchasing SDK: answers unpaid; only a test's own call may record a purchase.
package com.amazon.device.iap.model;

/**
 * Whether the app delivered what a receipt paid for.
 */
public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
