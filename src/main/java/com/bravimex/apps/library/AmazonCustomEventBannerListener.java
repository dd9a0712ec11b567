/*
 * Adapts the Amazon ads SDK's banner callbacks to AdMob's custom-event banner listener. Loads,
 * failures, expands and collapses are passed to mediation as loaded, failed, opened and closed.
 * The mediation listener and the AdLayout given to the constructor are kept for every later
 * callback.
 */
package com.bravimex.apps.library;

import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Hands the Amazon banner's events on to AdMob mediation.
 */
public class AmazonCustomEventBannerListener extends DefaultAdListener {

    private CustomEventBannerListener mediationListener;
    private AdLayout amazonAd;

    public AmazonCustomEventBannerListener(CustomEventBannerListener listener, AdLayout ad) {
        mediationListener = listener;
        amazonAd = ad;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // Passes the stored AdLayout rather than the callback's Ad, because mediation's onAdLoaded
        // takes the view to display.
        mediationListener.onAdLoaded(amazonAd);
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        Log.d("AmazonCustomEventBanner", "Amazon failed: " + adError.getMessage());
        // Every Amazon error is reported as no fill; the real message only reaches the log above.
        mediationListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    @Override
    public void onAdExpanded(Ad ad) {
        mediationListener.onAdOpened();
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        mediationListener.onAdClosed();
    }
}
