// Stand-in for the Amazon In-App Purchasing SDK: answers unpaid; only a test's own call may record a purchase.
package com.amazon.device.iap.model;

/**
 * Answer to a product data request; the app never makes one, so none is ever sent.
 */
public class ProductDataResponse {
}
