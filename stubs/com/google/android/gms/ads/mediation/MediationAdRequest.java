// Stand-in for the Google Mobile Ads SDK: an ad never fills.
package com.google.android.gms.ads.mediation;

/**
 * The request details mediation passes on to a custom event.
 */
public interface MediationAdRequest {
}
