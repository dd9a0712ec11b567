// Stand-in for the MobFox SDK: an ad never fills.
package com.mobfox.sdk.interstitial;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad that never loads; with no listener to tell, a load only logs, and show has
 * nothing to show.
 */
public class Interstitial {

    private final Context context;
    private final String inventoryHash;

    public Interstitial(Context context, String inventoryHash) {
        this.context = context;
        this.inventoryHash = inventoryHash;
    }

    public void load() {
        Log.d("Interstitial", "Load requested for " + inventoryHash + "; no fill");
    }

    public void show() {
        Log.d("Interstitial", "Show called with no loaded ad");
    }
}
