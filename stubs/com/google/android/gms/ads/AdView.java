// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * A banner view. It stays empty: every load reports onAdFailedToLoad(ERROR_CODE_NO_FILL) on the
 * main looper.
 */
public class AdView extends FrameLayout {

    private String adUnitId = "0";
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("AdView", "No fill for " + adUnitId);
                if (listener != null)
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** A destroyed view reports nothing any more. */
    public void destroy() {
        listener = null;
    }
}
