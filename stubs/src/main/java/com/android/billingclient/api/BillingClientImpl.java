// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls. This client answers unpaid: setup succeeds, no purchases and
// an empty history are found, subscriptions count as supported, and a purchase flow ends as cancelled by the user
// (USER_CANCELED) through the PurchasesUpdatedListener. Callbacks come on the main thread, as the real ones.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClientImpl extends BillingClient {
    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    public BillingClientImpl(Context context, int childDirected, int underAgeOfConsent, PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    @Override
    public boolean a() {
        return ready;
    }

    @Override
    public void b() {
        ready = false;
    }

    @Override
    public void a(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(OK);
            }
        });
    }

    @Override
    public int a(String feature) {
        return OK;
    }

    @Override
    public Purchase.PurchasesResult b(String skuType) {
        return new Purchase.PurchasesResult(OK, new ArrayList<Purchase>());
    }

    @Override
    public void a(String skuType, final PurchaseHistoryResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(OK, new ArrayList<Purchase>());
            }
        });
    }

    @Override
    public int a(Activity activity, BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.a(USER_CANCELED, null);
            }
        });
        return OK;
    }
}
