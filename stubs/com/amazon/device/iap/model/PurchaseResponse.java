// Stand-in for the Amazon In-App Purchasing SDK: answers unpaid; only a test's own call may record a purchase.
package com.amazon.device.iap.model;

/**
 * How a purchase ended; the receipt is null unless the status is SUCCESSFUL.
 */
public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        /**
         * The SDK also has INVALID_SKU and NOT_SUPPORTED.
         */
        ALREADY_PURCHASED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
