// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad that never becomes ready, so showAd never shows anything.
 */
public class InterstitialAd implements Ad {

    private final Context context;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Accepted, but nothing ever fills; with no listener to tell, isReady simply stays false.
     */
    public boolean loadAd() {
        Log.d("InterstitialAd", "Load requested; no fill");
        return true;
    }

    public boolean isReady() {
        return false;
    }

    /**
     * False: there is never a loaded ad to show.
     */
    public boolean showAd() {
        return false;
    }
}
