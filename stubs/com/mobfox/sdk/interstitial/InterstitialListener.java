// Stand-in for the MobFox SDK: an ad never fills.
package com.mobfox.sdk.interstitial;

/**
 * Interstitial callbacks, all on the main looper.
 */
public interface InterstitialListener {
    void onInterstitialLoaded(Interstitial interstitial);

    void onInterstitialFailed(String error);

    void onInterstitialClosed();

    void onInterstitialClicked();

    void onInterstitialShown();

    void onInterstitialFinished();
}
