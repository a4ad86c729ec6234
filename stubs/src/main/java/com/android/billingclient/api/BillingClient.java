// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls. A billing client that answers as a store with nothing bought:
// see BillingClientImpl.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {

    /** newBuilder(context). */
    public static Builder a(Context context) {
        return new Builder(context);
    }

    /** isReady(): connected and not yet ended. */
    public abstract boolean a();

    /** endConnection(). */
    public abstract void b();

    /** startConnection(listener). */
    public abstract void a(BillingClientStateListener listener);

    /** isFeatureSupported(feature): a response code. */
    public abstract int a(String feature);

    /** queryPurchases(skuType). */
    public abstract Purchase.PurchasesResult b(String skuType);

    /** queryPurchaseHistoryAsync(skuType, listener). */
    public abstract void a(String skuType, PurchaseHistoryResponseListener listener);

    /** launchBillingFlow(activity, params): a response code. */
    public abstract int a(Activity activity, BillingFlowParams params);

    public static final class Builder {
        /** The context. */
        public Context a;
        /** Child-directed setting. */
        public int b;
        /** Under-age-of-consent setting. */
        public int c;
        /** The listener that gets purchase updates. */
        public PurchasesUpdatedListener d;

        Builder(Context context) {
            this.a = context;
        }
    }
}
