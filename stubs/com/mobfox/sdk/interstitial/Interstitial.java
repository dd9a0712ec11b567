// Stand-in for the MobFox SDK: an ad never fills.
package com.mobfox.sdk.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad that never loads: every load reports onInterstitialFailed on the main looper,
 * and show has nothing to show.
 */
public class Interstitial {

    private final Context context;
    private final String inventoryHash;
    private InterstitialListener listener;

    public Interstitial(Context context, String inventoryHash) {
        this.context = context;
        this.inventoryHash = inventoryHash;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("Interstitial", "No fill for " + inventoryHash);
                if (listener != null)
                    listener.onInterstitialFailed("no fill");
            }
        });
    }

    public void show() {
        Log.d("Interstitial", "Show called with no loaded ad");
    }
}
