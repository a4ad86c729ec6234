/*
 * Runs when QueryInventoryRunnable finds no saved last-purchase JSON. It takes the history entry
 * with the largest c() value, logs it to analytics, saves its JSON and sends it for a server-side
 * subscription check. A non-zero response code or a dead activity means nothing is saved or
 * checked.
 */
package com.norvenia.photolab.inapp;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.List;

class PurchaseHistoryListener implements PurchaseHistoryResponseListener {
    final BillingWrapper wrapper;

    PurchaseHistoryListener(BillingWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override // PurchaseHistoryResponseListener
    public final void a(int responseCode, List<Purchase> purchases) {
        if (Utils.isActivityDead(wrapper.activity)) {
            return;
        }

        if (responseCode == 0) {
            Purchase latestPurchase = null;
            for (Purchase purchase : purchases) {
                // Example: entries with c() of 100 and 250 give the 250 one; on a tie the earlier
                // entry is kept because the comparison is strict.
                if (latestPurchase == null || latestPurchase.c() < purchase.c()) {
                    latestPurchase = purchase;
                }
                new StringBuilder("Purchase OriginalJson:").append(purchase.a);
            }
            if (latestPurchase != null) {
                AnalyticsEvent.subscriptionInfo(wrapper.activity, latestPurchase.b(), latestPurchase.d());
            }
            // An empty history still saves an empty string, and checkLastSubscriptionOnHold
            // returns at once for the null purchase.
            final String json = latestPurchase != null ? latestPurchase.a : "";
            wrapper.saveToken(json);
            wrapper.checkLastSubscriptionOnHold(latestPurchase);
        }
    }
}
