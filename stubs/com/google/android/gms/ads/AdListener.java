// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads;

/**
 * Ad callbacks, all on the main looper; subclasses override the ones they want.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
