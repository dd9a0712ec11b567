// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

import android.util.Log;

/**
 * Process-wide app key registration.
 */
public class AdRegistration {

    private static String appKey = "0";

    public static void setAppKey(String key) {
        appKey = key;
        Log.d("AdRegistration", "App key set: " + key);
    }
}
