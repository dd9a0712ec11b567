// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * A rewarded video that never loads: every load reports
 * onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper and isLoaded stays false.
 */
public class RewardedVideoAd {

    private final Context context;
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("RewardedVideoAd", "No fill for " + adUnitId);
                if (listener != null)
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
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
        Log.d("RewardedVideoAd", "Show called with no loaded video");
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /**
     * Drops the listener, so a load still pending reports nothing.
     */
    public void destroy(Context context) {
        listener = null;
    }
}
