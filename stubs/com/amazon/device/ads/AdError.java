// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

/**
 * Why a load failed; this stand-in only ever reports NO_FILL.
 */
public class AdError {

    public enum ErrorCode {
        /**
         * Only NO_FILL here; the SDK's enum also has network, internal and request errors.
         */
        NO_FILL
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
