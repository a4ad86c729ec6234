/*
 * Restores purchases from the store. It queries one-time purchases, then subscriptions when the
 * client reports them supported, and merges both lists. On query errors it reports and stops;
 * otherwise it saves every validly signed purchase to SecurityCache and reconciles
 * BillingWrapper.isPro with what was found. Pro changes trigger refreshProStatus and a sticky
 * event. Afterwards it stamps the query time, tells inventoryListener, and either fetches purchase
 * history or checks the saved last purchase with the server.
 */
package com.norvenia.photolab.inapp;

import android.os.SystemClock;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.events.ProVersionJustBoughtEvent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;

class QueryInventoryRunnable implements Runnable {
    final BillingWrapper wrapper;

    QueryInventoryRunnable(BillingWrapper billingWrapper) {
        this.wrapper = billingWrapper;
    }

    @Override
    public void run() {
        try {
            AnalyticsEvent.restoreStarted(wrapper.activity);
            // This start time only feeds the elapsed-time log lines.
            long queryTime = System.currentTimeMillis();
            Purchase.PurchasesResult inappPurchaseResult = wrapper.billingClient.b("inapp");
            Log.i("BillingWrapper", "Querying purchases elapsed time: " + (System.currentTimeMillis() - queryTime) + "ms");

            String subscriptionResponse = null;
            // When this check fails but the one-time query succeeded, the restore continues with
            // one-time purchases only; when both fail, it is reported as an error.
            int responseCode = wrapper.billingClient.a("subscriptions");
            if (responseCode != 0) {
                Log.w("BillingWrapper", "areSubscriptionsSupported() got an error response: " + responseCode);
            }
            if (responseCode == 0) {
                Purchase.PurchasesResult subsPurchaseResult = wrapper.billingClient.b("subs");
                Log.i("BillingWrapper", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - queryTime) + "ms");
                Log.i("BillingWrapper", "Querying subscriptions result code: " + subsPurchaseResult.b + " res: " + subsPurchaseResult.a.size());
                if (subsPurchaseResult.b != 0) {
                    subscriptionResponse = "Got an error response trying to query subscription purchases: " + subsPurchaseResult.b;
                    Log.e("BillingWrapper", subscriptionResponse);
                } else {
                    // Appending subscriptions to the one-time list lets a single loop below handle
                    // both kinds.
                    inappPurchaseResult.a.addAll(subsPurchaseResult.a);
                }
            } else if (inappPurchaseResult.b == 0) {
                Log.i("BillingWrapper", "Skipped subscription purchases query since they are not supported");
            } else {
                subscriptionResponse = "queryPurchases() got an error response code: " + inappPurchaseResult.b;
                Log.w("BillingWrapper", subscriptionResponse);
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (wrapper.billingClient == null) {
                return;
            }

            // The listener may suppress the dialog. Returning here leaves the query time and the
            // pro state untouched, so a later setup can query again.
            if (subscriptionResponse != null) {
                AnalyticsEvent.billingError(wrapper.activity, subscriptionResponse,SecurityCache.getSubsSku());
                String message = wrapper.activity.getString(R.string.inapp_cant_be_restored, subscriptionResponse);
                if (wrapper.inventoryListener == null || !wrapper.inventoryListener.onInventoryQueryError(message)) {
                    wrapper.showErrorDialog(message);
                }
                return;
            }

            // The persisted query time is only updated after both queries succeeded.
            SecurityCache.saveLastQueryInventoryTime(wrapper.activity);

            boolean hasProPurchase = false;
            boolean hasSubscriptionPurchase = false;

            // wrapper.isPro is not updated inside this loop, so on a first restore proRestored is
            // logged once for each valid purchase.
            for (Purchase p : inappPurchaseResult.a) {
                if (!BillingWrapper.hasValidSignature(p)) {
                    Log.i("BillingWrapper", "Got a purchase: " + p + "; but signature is bad. Skipping...");
                    continue;
                }

                final String sku = p.b();
                final long purchaseTime = p.c();
                final String token = p.d();
                final String json = p.a();
                final boolean isPro = "pro_features_aiportraits".equals(sku);

                AnalyticsEvent.inventoryState(wrapper.activity, sku, true, purchaseTime);
                if (!wrapper.isPro) {
                    AnalyticsEvent.proRestored(wrapper.activity, sku, purchaseTime);
                }
                AnalyticsEvent.purchaseDetails(wrapper.activity, sku, token, json);
                if (isPro) {
                    wrapper.saveProState(true, token, json);
                    hasProPurchase = true;
                } else {
                    wrapper.saveSubscriptionState(true, sku, token, json);
                    wrapper.saveToken(p.a);
                    if (!wrapper.isPro) {
                        AnalyticsEvent.subscriptionInfo(wrapper.activity, sku, token);
                    }
                    hasSubscriptionPurchase = true;
                }
            }

            // Example: cached pro with an empty list clears the stored subscription and the flag;
            // not pro with any purchase sets it and posts the event; in every other case nothing
            // changes and no refresh happens.
            if (wrapper.isPro && !hasProPurchase && !hasSubscriptionPurchase) {
                String sku = wrapper.saveSubscriptionState(false , null, null, null);
                AnalyticsEvent.inventoryState(wrapper.activity, sku, false, 0L);
                wrapper.isPro = false;
                wrapper.refreshProStatus();
            } else if (!wrapper.isPro && (hasProPurchase || hasSubscriptionPurchase)) {
                wrapper.isPro = true;
                EventBus.getDefault().postSticky(new ProVersionJustBoughtEvent(true, !hasProPurchase));
                wrapper.refreshProStatus();
            }

            // Uptime is used here to match the SystemClock.uptimeMillis comparison in
            // SetupCompletionRunnable.
            BillingWrapper.lastInventoryQueryTime = SystemClock.uptimeMillis();

            if (wrapper.inventoryListener != null) {
                wrapper.inventoryListener.onInventoryQueried(hasProPurchase, hasSubscriptionPurchase);
            }

            // With no saved purchase JSON, the history query takes over the saving and the server
            // check, so the rest of this method is skipped.
            if (SecurityCache.getLastPurchaseJson(wrapper.activity) == null) {
                wrapper.billingClient.a("subs", new PurchaseHistoryListener(wrapper));
                return;
            }

            String purchase_json = SecurityCache.getLastPurchaseJson(wrapper.activity);
            // The saved JSON is only rebuilt into a Purchase and sent to the server for a user who
            // is not pro; throwables from that are swallowed here so they never reach the outer
            // error report.
            if (!wrapper.isPro && !Utils.isActivityDead(wrapper.activity)) {
                if (!Utils.isTextEmpty(purchase_json)) {
                    try {
                        wrapper.checkLastSubscriptionOnHold(new Purchase(purchase_json, null));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsEvent.billingError(wrapper.activity, "queryInventoryAsync: " + e.getMessage(), SecurityCache.getSubsSku());
            if (wrapper.inventoryListener != null) {
                wrapper.inventoryListener.onInventoryQueryError(e.getMessage());
            }
        }
    }
}
