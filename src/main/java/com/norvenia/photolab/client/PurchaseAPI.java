/*
 * Retrofit interface that reads a subscription purchase by package name, subscription id and
 * token, with a Gson model of the answer. PurchaseInfo.getState turns the raw paymentState,
 * cancelReason and expiryTimeMillis fields into one of five SUBS_ constants. For an inactive,
 * uncancelled subscription it decides between the grace and hold states by comparing the expiry
 * with a supplied time or the system clock.
 */
package com.norvenia.photolab.client;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PurchaseAPI {

    @GET("/api/androidpublisher/applications/{packageName}/subscriptions/{subscriptionId}/tokens/{token}")
    Call<PurchaseInfo> subscriptions(
            @Path("packageName") String packageName,
            @Path("subscriptionId") String subscriptionId,
            @Path("token") String token);

    String TAG = Utils.getShortTag(PurchaseAPI.class);

    /**
     * Status codes that callers can compare with the code of a failed response.
     */
    int ERROR_CODE_NOT_MATCH = 400;
    int ERROR_CODE_EXPIRED = 410;
    int ERROR_CODE_NOT_FOUND = 404;

    /**
     * The fields are boxed, so a value missing from the JSON stays null, which getState treats as
     * unknown.
     */
    class PurchaseInfo {
        @SerializedName("cancelReason")
        public Integer cancelReason;
        @SerializedName("expiryTimeMillis")
        public Long expiryTimeMillis;
        @SerializedName("paymentState")
        public Integer paymentState;
        @SerializedName("kind")
        public String kind;
        @SerializedName("orderId")
        public String orderId;
        @SerializedName("startTimeMillis")
        public Long startTimeMillis;
        @SerializedName("userCancellationTimeMillis")
        public Long userCancellationTimeMillis;
        @SerializedName("autoRenewing")
        public Boolean autoRenewing;

        @Override
        public String toString() {
            return "PurchaseState{" +
                    "cancelReason=" + cancelReason +
                    ", expiryTimeMillis=" + expiryTimeMillis +
                    ", paymentState=" + paymentState +
                    ", kind='" + kind + '\'' +
                    ", orderId='" + orderId + '\'' +
                    ", startTimeMillis=" + startTimeMillis +
                    ", userCancellationTimeMillis=" + userCancellationTimeMillis +
                    ", autoRenewing=" + autoRenewing +
                    '}';
        }

        public static final int SUBS_OK = 1;
        public static final int SUBS_IN_GRACE = 2;
        public static final int SUBS_ON_HOLD = 3;
        public static final int SUBS_CANCELLED = 4;
        public static final int SUBS_UNKNOWN_STATE = 5;

        /**
         * Source-retention marker for the ints that getState returns; it does no checking at
         * runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface State {
        }

        @State
        public int getState(Date currentTime/* Null - use System.currentTimeMillis() */) {
            // Without both paymentState and expiry the state cannot be derived, so only
            // cancelReason decides: cancelled if it is present, otherwise unknown.
            if (this.paymentState == null || this.expiryTimeMillis == null) {
                if(this.cancelReason != null){
                    return SUBS_CANCELLED;
                } else {
                    return SUBS_UNKNOWN_STATE;
                }
            }

            switch (this.paymentState.intValue()) {
                case 1: // active
                    return SUBS_OK;

                // Example: paymentState 0, no cancelReason, and an expiry 1000 ms after the given
                // time gives SUBS_IN_GRACE. An expiry equal to or before that time gives
                // SUBS_ON_HOLD.
                case 0:{ // not active
                    if(this.cancelReason != null){
                        return SUBS_CANCELLED;
                    }

                    final long time = currentTime != null ? currentTime.getTime() : System.currentTimeMillis();

                    return this.expiryTimeMillis > time ? SUBS_IN_GRACE : SUBS_ON_HOLD;
                }

                // A paymentState of 2, and any value other than 0 or 1, is reported as unknown.
                case 2:
                default: {
                    return SUBS_UNKNOWN_STATE;
                }
            }
        }
    }

}
