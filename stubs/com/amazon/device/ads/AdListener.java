// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

/**
 * Callbacks of an ad; all of them arrive on the main looper.
 */
public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError adError);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
