// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls. One purchase, read from the store's JSON and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    /** The original JSON. */
    public final String a;
    /** The signature of the JSON. */
    public final String b;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.a = originalJson;
        this.b = signature;
        this.json = new JSONObject(originalJson);
    }

    /** getOriginalJson(). */
    public String a() {
        return a;
    }

    /** getSku(). */
    public String b() {
        return json.optString("productId");
    }

    /** getPurchaseTime(). */
    public long c() {
        return json.optLong("purchaseTime");
    }

    /** getPurchaseToken(). */
    public String d() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + a;
    }

    public static class PurchasesResult {
        /** The purchases. */
        public final List<Purchase> a;
        /** The response code. */
        public final int b;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.b = responseCode;
            this.a = purchases;
        }
    }
}
