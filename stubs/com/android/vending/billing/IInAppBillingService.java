// Stand-in for the Play Store in-app billing AIDL service: answers unpaid. The app only declares a
// field of this type and never binds or calls it, so it has no methods here.
package com.android.vending.billing;

/**
 * The old in-app billing service interface.
 */
public interface IInAppBillingService {
}
