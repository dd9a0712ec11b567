// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

/**
 * Anything the SDK hands to a listener as "the ad".
 */
public interface Ad {
}
