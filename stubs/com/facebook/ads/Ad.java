// Stand-in for the Facebook Audience Network SDK: an ad never fills.
package com.facebook.ads;

/**
 * Anything the SDK hands to a listener as "the ad".
 */
public interface Ad {
}
