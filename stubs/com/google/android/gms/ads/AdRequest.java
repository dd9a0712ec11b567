// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads;

/**
 * A load request; the callers only build the default one.
 */
public class AdRequest {

    // Error code a failed load reports when there was no ad to serve.
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
