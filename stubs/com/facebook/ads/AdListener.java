// Stand-in for the Facebook Audience Network SDK: an ad never fills.
package com.facebook.ads;

/**
 * Ad callbacks, all on the main looper.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
