// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * SDK entry point: initialization and the per-context rewarded video ad.
 */
public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "Initialized with " + appId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
