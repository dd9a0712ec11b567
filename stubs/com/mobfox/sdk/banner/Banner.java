// Stand-in for the MobFox SDK: an ad never fills.
package com.mobfox.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * A banner view. It stays empty: every load reports onNoFill on the main looper (and not
 * onBannerError as well, so a listener moves on once).
 */
public class Banner extends FrameLayout {

    public interface Listener {
        void onBannerError(Banner banner, Exception e);

        void onBannerLoaded(Banner banner);

        void onBannerClosed(Banner banner);

        void onBannerFinished();

        void onBannerClicked(Banner banner);

        void onNoFill(Banner banner);
    }

    private final int bannerWidth;
    private final int bannerHeight;
    private final String inventoryHash;
    private final Listener listener;
    private int refreshSeconds = 0;
    private boolean paused = false;

    public Banner(Context context, int width, int height, String inventoryHash, Listener listener) {
        super(context);
        this.bannerWidth = width;
        this.bannerHeight = height;
        this.inventoryHash = inventoryHash;
        this.listener = listener;
    }

    /**
     * Seconds between reloads; nothing ever fills, so no reload is scheduled.
     */
    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("Banner", "No fill for " + inventoryHash);
                if (listener != null)
                    listener.onNoFill(Banner.this);
            }
        });
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }
}
