/*
 * Builds billing flow parameters for one product id and type, then launches the flow on the
 * wrapper's client and activity. runWhenReady runs it only after a successful connection, and the
 * purchase result comes back later through BillingWrapper's purchase listener.
 */
package com.norvenia.photolab.inapp;

import com.android.billingclient.api.BillingFlowParams;

import java.util.ArrayList;

class LaunchPurchaseFlowRunnable implements Runnable {
    final BillingWrapper wrapper;
    final ArrayList oldSkus;
    final String sku;
    final String skuType;

    LaunchPurchaseFlowRunnable(BillingWrapper billingWrapper, ArrayList oldSkus, String sku, String skuType) {
        this.wrapper = billingWrapper;
        this.oldSkus = oldSkus;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public void run() {
        new StringBuilder("Launching in-app purchase flow. Replace old SKU? ").append(oldSkus != null);
        BillingFlowParams.Builder builder = BillingFlowParams.a();
        // Both checks throw a RuntimeException when builder.c is already set, before either sku
        // field is assigned.
        if (builder.c != null) {
            throw new RuntimeException("Sku details already set");
        }
        builder.a = sku;
        if (builder.c != null) {
            throw new RuntimeException("Sku details already set");
        }
        builder.b = skuType;
        // Only the first entry of oldSkus is used; launchBillingFlow passes null, so this branch
        // is skipped there.
        if (oldSkus != null && oldSkus.size() > 0) {
            builder.d = (String) oldSkus.get(0);
        }
        // The parameters are copied over field by field from the builder before launching.
        BillingFlowParams params = new BillingFlowParams();
        BillingFlowParams.a(params, builder.a);
        BillingFlowParams.b(params, builder.b);
        BillingFlowParams.a(params, builder.c);
        BillingFlowParams.c(params, builder.d);
        BillingFlowParams.d(params, builder.e);
        BillingFlowParams.a(params, builder.f);
        BillingFlowParams.a(params, builder.g);
        wrapper.billingClient.a(wrapper.activity, params);
    }
}
