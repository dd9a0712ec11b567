// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * A banner view. It stays empty: every load reports onAdFailedToLoad (NO_FILL) on the main looper.
 */
public class AdLayout extends FrameLayout implements Ad {

    private AdListener listener;
    private AdSize adSize;
    private boolean destroyed = false;

    public AdLayout(Context context) {
        this(context, AdSize.SIZE_AUTO_NO_SCALE);
    }

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true because the request is accepted; the answer comes later through the listener.
     */
    public boolean loadAd(AdTargetingOptions options) {
        if (destroyed)
            return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A destroyed view reports nothing any more.
                if (destroyed || listener == null)
                    return;
                Log.d("AdLayout", "No fill");
                listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show"));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
