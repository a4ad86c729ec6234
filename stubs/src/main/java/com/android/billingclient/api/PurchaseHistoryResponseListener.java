// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    /** onPurchaseHistoryResponse(responseCode, purchases). */
    void a(int responseCode, List<Purchase> purchases);
}
