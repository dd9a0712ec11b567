// Stand-in for the Amazon Mobile Ads SDK: an ad never fills.
package com.amazon.device.ads;

/**
 * Details of a loaded ad; since nothing ever loads, no instance is ever handed out.
 */
public class AdProperties {
}
