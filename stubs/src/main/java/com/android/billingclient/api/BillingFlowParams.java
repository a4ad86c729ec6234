// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls. The parameters of one purchase flow.
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku;
    String skuType;
    SkuDetails skuDetails;
    String oldSku;
    String accountId;
    boolean vrPurchaseFlow;
    int replaceSkusProrationMode;

    /** newBuilder(). */
    public static Builder a() {
        return new Builder();
    }

    public static void a(BillingFlowParams params, String sku) {
        params.sku = sku;
    }

    public static void b(BillingFlowParams params, String skuType) {
        params.skuType = skuType;
    }

    public static void a(BillingFlowParams params, SkuDetails skuDetails) {
        params.skuDetails = skuDetails;
    }

    public static void c(BillingFlowParams params, String oldSku) {
        params.oldSku = oldSku;
    }

    public static void d(BillingFlowParams params, String accountId) {
        params.accountId = accountId;
    }

    public static void a(BillingFlowParams params, boolean vrPurchaseFlow) {
        params.vrPurchaseFlow = vrPurchaseFlow;
    }

    public static void a(BillingFlowParams params, int replaceSkusProrationMode) {
        params.replaceSkusProrationMode = replaceSkusProrationMode;
    }

    public static class Builder {
        /** Sku. */
        public String a;
        /** Sku type ("inapp" or "subs"). */
        public String b;
        /** Sku details. */
        public SkuDetails c;
        /** The old sku a subscription replaces. */
        public String d;
        /** Account id. */
        public String e;
        /** VR purchase flow. */
        public boolean f;
        /** Proration mode for replaced skus. */
        public int g;
    }
}
