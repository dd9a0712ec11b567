// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/**
 * What a custom banner event reports back to mediation.
 */
public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}
