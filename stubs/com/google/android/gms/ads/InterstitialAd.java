// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad that never loads: every load reports onAdFailedToLoad(ERROR_CODE_NO_FILL) on
 * the main looper and isLoaded stays false.
 */
public class InterstitialAd {

    private final Context context;
    private String adUnitId = "0";
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("InterstitialAd", "No fill for " + adUnitId);
                if (listener != null)
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
        Log.d("InterstitialAd", "Show called with no loaded ad");
    }
}
