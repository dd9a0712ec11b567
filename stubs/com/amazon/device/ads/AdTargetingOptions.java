// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

/**
 * Targeting for a load; the callers only pass the defaults.
 */
public class AdTargetingOptions {
}
