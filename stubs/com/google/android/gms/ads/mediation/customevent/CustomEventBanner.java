// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * A mediation adapter that serves banners from another network; results go to the listener.
 */
public interface CustomEventBanner {
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                         AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtra);

    void onDestroy();

    void onPause();

    void onResume();
}
