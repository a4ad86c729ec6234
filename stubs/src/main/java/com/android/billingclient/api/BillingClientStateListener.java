// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** onBillingSetupFinished(responseCode). */
    void a(int responseCode);

    /** onBillingServiceDisconnected(). */
    void a();
}
