/*
 * Handles the server reply to a subscription check started by checkLastSubscriptionOnHold. A
 * successful reply gives a state that is mapped to a name for analytics; only on hold (a dialog)
 * and cancelled (clearing the saved JSON) cause actions. Status 410, 400 and 404 also clear the
 * saved JSON and report the subscription as lost. Other HTTP errors and transport failures are
 * only logged. It never changes BillingWrapper.isPro.
 */
package com.norvenia.photolab.inapp;

import android.util.Log;

import com.norvenia.photolab.client.PurchaseAPI;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.OnHoldDialogFragment;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Date;

class SubscriptionCheckCallback implements retrofit2.Callback<PurchaseAPI.PurchaseInfo> {
    final BillingWrapper wrapper;
    final String sku;
    final String token;

    SubscriptionCheckCallback(BillingWrapper wrapper, String sku, String token) {
        this.wrapper = wrapper;
        this.sku = sku;
        this.token = token;
    }

    @Override // retrofit2.Callback
    public final void onResponse(retrofit2.Call<PurchaseAPI.PurchaseInfo> call,
                                 retrofit2.Response<PurchaseAPI.PurchaseInfo> response) {

        if (Utils.isActivityDead(wrapper.activity)) {
            return;
        }

        final int statusCode = response.raw().code();
        if (response.raw().isSuccessful()) {

            PurchaseAPI.PurchaseInfo result = response.body();
            String strDate = response.raw().headers().get("Date");
            // The state is computed against the server's Date header rather than the device clock.
            Date date = Utils.parseServerDate(strDate);

            // states: 1 ok, 2 in grace period, 3 on hold, 4 cancelled, 5 unknown
            int pinfoState = result.getState(date);
            String purchaseState;
            if(pinfoState == 3) {
                purchaseState = "on_hold";
            } else if(pinfoState == 4) {
                purchaseState = "cancelled";
            } else if(pinfoState == 1) {
                purchaseState = "ok";
            } else if(pinfoState == 2) {
                purchaseState = "in_grace_period";
            } else {
                purchaseState = "unknown_state";
            }
            AnalyticsEvent.subscriptionCheckResult(wrapper.activity, sku, token, true, purchaseState);

            new StringBuilder("checkLastSubscriptionOnHold: PurchaseState=").append(purchaseState)
                    .append("; serverDate=").append(date).append("; data=").append(result);

            // Only states 3 and 4 change anything; ok, grace period and unknown states are just
            // logged.
            switch (pinfoState) {
                case 2:
                case 1: {
                    Log.w("BillingWrapper", "SUBS_OK or in IN_GRACE_PERIOD: PRO access must be allowed");
                    break;
                }
                case 3: {
                    OnHoldDialogFragment.show(wrapper.activity, sku, token);
                    break;
                }
                case 4: {
                    // With an empty saved value, QueryInventoryRunnable skips the server re-check
                    // of this purchase because it ignores empty JSON.
                    wrapper.saveToken("");
                    AnalyticsEvent.subscriptionLost(wrapper.activity, sku, token, "cancelled");
                    break;
                }
                case 5: {
                    Log.w("BillingWrapper", "SUBS_UNKNOWN_STATE: data=" + result);
                    break;
                }
                default:
                    break;
            }
        } else if (statusCode == 410 || statusCode == 400 || statusCode == 404) {
            // we should remove data anywhere
            wrapper.saveToken("");
            final String pState;
            // Example: 410 reports "error_code_expired" as the check result and "expired" as the
            // lost status; 404 reports "error_code_not_found" and "not_found".
            if (statusCode == 410) {
                pState = "error_code_expired";
            } else if (statusCode == 400) {
                pState = "error_code_not_match";
            } else {
                pState = "error_code_not_found";
            }
            AnalyticsEvent.subscriptionCheckResult(wrapper.activity, sku, token, true, pState);

            final String status;
            if (statusCode == 410) {
                status = "expired";
            } else if (statusCode == 400) {
                status = "not_match";
            } else {
                status = "not_found";
            }
            AnalyticsEvent.subscriptionLost(wrapper.activity, sku, token, status);

        } else {
            // Example: a 500 whose body yields no parsed error becomes an HttpException carrying
            // 500 and the raw HTTP message.
            String parseError = ErrorHandler.parseServerError(response);
            logCheckFailure(new HttpException(response.raw().code(), Utils.isTextEmpty(parseError) ? response.raw().message() : parseError));
        }
    }

    @Override // retrofit2.Callback
    public final void onFailure(retrofit2.Call<PurchaseAPI.PurchaseInfo> call, Throwable t) {
        logCheckFailure(t);
    }

    /**
     * Failures are reported with success false and the state "error_server", with the sku and
     * token attached for tracing.
     */
    private void logCheckFailure(Throwable t) {
        Log.e("BillingWrapper", "checkLastSubscriptionOnHold: sku=" + sku + "; token=" + token, t);
        AnalyticsUtils.logException(t, wrapper.activity);
        AnalyticsEvent.subscriptionCheckResult(wrapper.activity, sku, token, false, "error_server");
    }
}
