// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** onPurchasesUpdated(responseCode, purchases); purchases may be null on a failure. */
    void a(int responseCode, List<Purchase> purchases);
}
