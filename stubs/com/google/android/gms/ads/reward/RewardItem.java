// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads.reward;

/**
 * The reward granted after a rewarded video; never handed out here since no video loads.
 */
public interface RewardItem {
}
