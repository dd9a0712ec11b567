/*
 * Adapts an Amazon banner ad to the Google Mobile Ads custom-event mediation interface.
 * requestBannerAd registers the server-supplied app key, then creates, sizes and loads an
 * AdLayout, and keeps it in a field so that onDestroy can release it later.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonCustomEventBanner implements CustomEventBanner {

    private AdLayout amazonAd;

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, final String serverParameter, AdSize adSize, final MediationAdRequest mediationAdRequest, final Bundle customEventExtra) {
        // The mediation server parameter serves as the Amazon app key and is registered before the
        // layout is created and loaded.
        AdRegistration.setAppKey(serverParameter);

        // DEBUG INFO
        Log.d("AmazonCustomEventBanner", "Got Ad Size:" + adSize.getWidth() + ":" + adSize.getHeight());

        // Request the Amazon Ad
        com.amazon.device.ads.AdSize calcAdSize = com.amazon.device.ads.AdSize.SIZE_AUTO_NO_SCALE;
        // Always requests the auto no-scale size, whatever adSize is passed in; adSize is only
        // logged above.
        amazonAd = new AdLayout(context, calcAdSize);
        amazonAd.setListener(new AmazonCustomEventBannerListener(listener, amazonAd));

        // setup width
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The banner fills the parent's width and wraps its content's height.
        amazonAd.setLayoutParams(llParams);

        amazonAd.loadAd(new AdTargetingOptions());
    }

    @Override
    public void onDestroy() {
        // The field is still null if destroy comes before any ad request.
        if (amazonAd != null) {
            amazonAd.destroy();
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

}
