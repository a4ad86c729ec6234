/*
 * Wraps the Play billing client for one activity. The constructor reads the cached pro flag from
 * SecurityCache and, unless there is nothing to do, builds a client and connects it, with
 * SetupCompletionRunnable as the follow-up once connected. Purchase and restore requests go
 * through runWhenReady: it runs the runnable at once when setupSucceeded is set, and otherwise
 * reconnects first with that runnable queued. Purchase results arrive in the listener method,
 * which checks each signature, stores the state in SecurityCache, refreshes content and posts
 * EventBus events. lastInventoryQueryTime and developerPayload are static, so every instance
 * shares them.
 */
package com.norvenia.photolab.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.PurchaseClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.BillingCancelledEvent;
import com.norvenia.photolab.events.ProVersionJustBoughtEvent;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BillingWrapper implements PurchasesUpdatedListener {

    /**
     * SetupStateListener sets this on a 0 response and clears it on disconnect; runWhenReady reads
     * it to decide whether to reconnect before running a request.
     */
    public boolean setupSucceeded;
    /**
     * Uptime in milliseconds of the last successful inventory query, with 0 meaning none; it is
     * static so the six-hour throttle in SetupCompletionRunnable spans instances.
     */
    static long lastInventoryQueryTime;
    /**
     * Seeded from SecurityCache in the constructor, then changed by purchase results and by
     * QueryInventoryRunnable when it reconciles stored and store state.
     */
    boolean isPro = false;
    FragmentActivity activity;
    BillingClient billingClient;
    public OnSetupFinishedListener setupListener;
    public OnQueryInventoryListener inventoryListener;
    /**
     * Holds -1 until SetupStateListener records the response code of a connection attempt.
     */
    int lastSetupResponseCode = -1;
    /**
     * Blocks a second billing flow until the purchase listener fires or a launch throws; both
     * launch methods test and set it while holding the class lock.
     */
    private boolean purchaseInProgress;
    /**
     * Payload from the latest launch call, reported with the purchase-success analytics event.
     */
    private String pendingPayload = null;
    /**
     * Volatile and static, so the payload of the latest launch on any instance is the one sent
     * with a purchase.
     */
    private static volatile String developerPayload;

    /**
     * Records the one-time pro purchase in SecurityCache with an active state of true, together
     * with its token and JSON.
     */
    void saveProState(boolean active, String token, String data) {
        SecurityCache.saveSubscriptionState(this.activity, true, token, data);
        new StringBuilder("Saved mIsPro: mIsPro = ").append("true");
    }

    /**
     * Returns the string that SecurityCache.updateSubscription gives back; QueryInventoryRunnable
     * reports that value as the sku when it clears a lost subscription.
     */
    final String saveSubscriptionState(boolean active, String sku, String token, String data) {
        new StringBuilder("Saved setSubscribed: mIsPro = ").append(String.valueOf(this.isPro));
        return SecurityCache.updateSubscription(activity, active, sku, token, data);
    }

    public static boolean isProStored(Context context) {
        return SecurityCache.isSubscribed(context);
    }

    /**
     * The given string is stored as the last purchase JSON; callers pass an empty string to drop a
     * subscription that the server no longer accepts.
     */
    void saveToken(final String token) {
        SecurityCache.saveLastPurchaseJson(this.activity, token);
    }

    public static boolean hasStoredSubscription(Context context) {
        return SecurityCache.isSubscriptionValid(context);
    }

    /**
     * With the time at 0, the next setup that requests a restore runs an inventory query whatever
     * the six-hour window says.
     */
    public static void resetLastInventoryQueryTime() {
        lastInventoryQueryTime = 0L;
    }

    public BillingWrapper(final FragmentActivity activity, final boolean inApp, final OnSetupFinishedListener setupListener) {
        this(activity, inApp, setupListener, null);
    }

    /**
     * The inApp flag becomes the restore request in SetupCompletionRunnable; setup errors go to
     * setupListener first and fall back to a dialog.
     */
    public BillingWrapper(final FragmentActivity activity, final boolean inApp,
                          final OnSetupFinishedListener setupListener,
                          final OnQueryInventoryListener inventoryListener) {

        this.activity = activity;
        this.inventoryListener = inventoryListener;
        this.setupListener = setupListener;

        if(this.activity != null) {
            Settings.isGoProInAppEnable(this.activity);
            this.isPro = SecurityCache.isSubscribed(this.activity);
        }

        // Only true when a restore is requested, the cached flag says pro and SecurityCache
        // reports a valid subscription; that case zeroes the query time so the state is confirmed
        // again.
        final boolean hasSubscription = inApp && this.isPro && activity != null
                && SecurityCache.isSubscriptionValid(activity);

        if (hasSubscription) {
            lastInventoryQueryTime = 0L;
        }

        // No client is built here, so billingClient stays null and setupListener is never called.
        if(this.isPro && !hasSubscription && this.inventoryListener == null) {
            // everything is ok.. we are Pro!
            return;
        }

        // The checks mirror the builder's own rules; any exception is caught below and turned into
        // a setup error instead of reaching the caller.
        try {
            BillingClient.Builder builder = BillingClient.a(this.activity);
            builder.d = this;
            if (builder.a == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (builder.d == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            billingClient = new BillingClientImpl(builder.a, builder.b, builder.c, builder.d);
            startSetup(new SetupCompletionRunnable(this, inApp));
        } catch (Exception e) {
            e.printStackTrace();
            String message = activity.getString(R.string.inapp_problem_setting_billing, e.getMessage());
            // The listener returns true to skip the default dialog; with no setupListener neither
            // the analytics event nor the dialog happens.
            if (this.setupListener != null && !this.setupListener.onSetupError(message)) {
                AnalyticsEvent.billingError(this.activity, "startSetup: " + e.getMessage(), SecurityCache.getSubsSku());
                showErrorDialog(message);
            }
        }
    }

    /**
     * Nulling billingClient is how the purchase listener and QueryInventoryRunnable detect
     * disposal and stop work.
     */
    public final void dispose() {
        if (billingClient == null || !billingClient.a()) return;
        try {
            billingClient.b();
            billingClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback runs only when the connection reports 0; failures go to setupListener or a
     * dialog inside SetupStateListener.
     */
    private void startSetup(@NonNull Runnable onFinishCallback) {
        billingClient.a(new SetupStateListener(this, onFinishCallback));
    }

    private void runWhenReady(@NonNull Runnable runnable) {
        if (setupSucceeded) {
            runnable.run();
        } else {
            startSetup(runnable);
        }
    }

    /**
     * When setup has already succeeded, the query runs on the calling thread; otherwise it runs
     * from the connection callback.
     */
    public final void queryInventoryAsync() {
        runWhenReady(new QueryInventoryRunnable(this));
    }

    /**
     * Only runs for a user who is not pro, with a live activity and a purchase whose token and sku
     * are both non-empty; the server answer is handled by SubscriptionCheckCallback.
     */
    void checkLastSubscriptionOnHold(Purchase purchase) {
        if (isPro || Utils.isActivityDead(activity)) return;
        if (purchase == null) return;
        final String token = purchase.d();
        if (Utils.isTextEmpty(token)) return;

        final String sku = purchase.b();
        if (Utils.isTextEmpty(sku)) return;

        AnalyticsEvent.subscriptionCheck(activity, sku, token);

        new StringBuilder("checkLastSubscriptionOnHold: get.subscriptions sku=").append(sku)
                .append("; token=").append(token);

        PurchaseClient.getClient(activity)
                .subscriptions(activity.getPackageName(), sku, token)
                .enqueue(new SubscriptionCheckCallback(this, sku, token));
    }

    /**
     * Posted both when the user cancels a purchase and when an error dialog is dismissed, so
     * listeners treat the two the same way.
     */
    private static void postBillingCancelled() {
        EventBus.getDefault().post(new BillingCancelledEvent());
    }

    /**
     * Notifying the content resolver and the feed loader makes screens reload after a pro change;
     * nothing happens without an activity.
     */
    final void refreshProStatus() {
        if (activity != null) {
            new StringBuilder("User is ").append(isPro ? "PRO" : "NOT PRO");
            DbHelper.notifyChanges(activity.getContentResolver());
            FeedLoader.notifyFeedChanged(activity);
        }
    }

    /**
     * Code 0 maps to "OK" with no code prefix; any unlisted code such as 12 gives "12: Unknown
     * error".
     */
    static String describeResponseCode(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = code + ": User pressed back or canceled a dialog";
                break;
            case -1:
                result = code + ": Play Store service is not connected now - potentially transient state.";
                break;
            case 4:
                result = code + ": Requested product is not available for purchase";
                break;
            case 3:
                result = code + ": Billing API version is not supported for the type requested";
                break;
            case 5:
                result = code + ": Invalid arguments provided to the API";
                break;
            case -2:
                result = code + ": Requested feature is not supported by Play Store on the current device.";
                break;
            case 0:
                result = "OK";
                break;
            case 6:
                result = code + ": Fatal error during the API action";
                break;
            case 8:
                result = code + ": Failure to consume since item is not owned";
                break;
            case 2:
                result = code + ": Network connection is down";
                break;
            case 7:
                result = code + ": Failure to purchase since item is already owned";
                break;
            default:
                result = code + ": Unknown error";
                break;
        }
        return result;
    }

    /**
     * The in-progress flag is cleared first, so a new launch is possible even when the activity is
     * dead or the client was disposed and the method returns early.
     */
    @Override // PurchasesUpdatedListener
    public final void a(int responseCode, List<Purchase> purchases) {
        this.purchaseInProgress = false;

        boolean isFailure = responseCode != 0;
        // 7: item already owned
        boolean alreadyOwned = isFailure && responseCode == 7;

        if (Utils.isActivityDead(activity)) return;

        new StringBuilder("Purchase finished: ").append(responseCode).append(", purchases: ").append(purchases);

        if (billingClient == null) {
            return;
        }

        // Code 1 posts a cancel event and any other failure shows a dialog; analytics takes the
        // sku from the first purchase when one is present, and code 7 re-runs the inventory query
        // so the owned item is restored.
        if (isFailure) {
            final String errorReason = describeResponseCode(responseCode);
            // 1: user canceled
            if (responseCode != 1) {
                showErrorDialog(activity.getString(R.string.inapp_error_purchasing, errorReason));
            } else {
                postBillingCancelled();
            }

            String sku = Utils.isCollectionEmpty(purchases) || purchases.get(0) == null?
                    null : purchases.get(0).b();
            AnalyticsEvent.purchaseError(activity, errorReason, sku);

            if (alreadyOwned) { // restore the owned purchase from the store
                queryInventoryAsync();
            }

            return;
        }

        // Purchases with a bad signature are skipped one by one, so a list mixing valid and
        // invalid entries still applies the valid ones.
        for (Purchase purchase : purchases) {
            if (!verifySignature(purchase.a, purchase.b)) {
                Log.i("BillingWrapper", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                continue;
            }

            new StringBuilder("Got a verified purchase: ").append(purchase);

            final String sku = purchase != null ? purchase.b() : null;
            final String token = purchase.d();
            final String json = purchase.a();

            // This local shadows the field: it only picks the storage path, while the field below
            // becomes true for every verified purchase.
            boolean isPro = sku.equals("pro_features_aiportraits");

            this.isPro = true;

            // Analytic event
            AnalyticsEvent.purchaseSuccess(activity, sku, purchase.c(), developerPayload, pendingPayload);
            AnalyticsEvent.purchaseDetails(activity, sku, token, json);

            // Update PRO status locally
            if (isPro) {
                saveProState(true, token, json);
            } else {
                saveSubscriptionState(true , sku, token, json);
                saveToken(purchase.a);

                AnalyticsEvent.subscriptionInfo(activity, sku, token);
            }

            refreshProStatus();

            // Posted sticky so subscribers that register later still receive it; the second
            // argument is true for subscriptions, and the first is false here but true after an
            // inventory restore.
            EventBus.getDefault().postSticky(new ProVersionJustBoughtEvent(false, !isPro));
        }
    }

    /**
     * A null purchase counts as unsigned.
     */
    static boolean hasValidSignature(Purchase purchase) {
        return purchase != null && verifySignature(purchase.a, purchase.b);
    }

    /**
     * Any exception thrown during the check yields false, so that purchase is skipped rather than
     * failing the whole result.
     */
    private static boolean verifySignature(String signedData, String signature) {
        String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAihUwYFhPkRx7i/lGhe3LVUu9uuyvQVHOfGTBe3CaDACvgaf89gVMNeGcIdt0n7lbXSfFeMxV0PcLCY12zc6NHRQc6KsgQWv1VrnJlj3b6jCOJoku4SNNCqiL0bGk+/m/WTA5XxU3QcEel5D6aqRJw2CBJg7GqlNeua7CT7NvXrYxf8jj0By1rlcIJby0+/Vl5dwTkisv4tNezd4EPWvY0htfJT5id3+NIDWEG24taypOJIWGUC49oFNpIMYtC14V5WU46MbKfpnrZ/b7bdE2z0mDrw73tQ5zWbMTnbH3BFbpKrER6a7psHtLi2awX+7XkSHsN/7qZf+MV0Xw47kPaQIDAQAB";
        try {
            return Security.verifyPurchase(publicKey, signedData, signature);
        } catch (Exception e) {
            Log.e("BillingWrapper", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Passing null old skus means no existing subscription is replaced.
     */
    private void launchBillingFlow(final String sku, String skuType) {
        runWhenReady(new LaunchPurchaseFlowRunnable(this, null, sku, skuType));
    }

    /**
     * The developer payload is stored even when the method returns early; the pro product is
     * always launched as type "inapp", and calls made while a flow is in progress are dropped
     * silently.
     */
    public final void launchPurchaseFlow(String dePayload, String proPayload) {
        BillingWrapper.developerPayload = dePayload;
        final String sku = "pro_features_aiportraits";
        try {
            if(this.activity == null) {
                return;
            }
            Settings.isGoProInAppEnable(this.activity);
            synchronized (BillingWrapper.class) {
                if (!this.purchaseInProgress) {
                    this.purchaseInProgress = true;
                    this.pendingPayload = proPayload;
                    launchBillingFlow(sku, "inapp");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag lets the user retry after a failed launch.
            this.purchaseInProgress = false;
            AnalyticsEvent.purchaseError(activity,"launchPurchaseFlow: " + e.getMessage(), sku);
            showErrorDialog(activity.getString(R.string.inapp_problem_setting_billing, e.getMessage()));
        }
    }

    /**
     * Unlike the one-time flow, this returns without launching when Settings.isGoProInAppEnable is
     * false.
     */
    public final void launchSubscriptionPurchaseFlow(final String sku, final String dePayload,
                                                     final String subPayload) {
        BillingWrapper.developerPayload = dePayload;
        try {
            if (this.activity == null || !Settings.isGoProInAppEnable(this.activity)) {
                return;
            }
            synchronized (BillingWrapper.class) {
                if (!this.purchaseInProgress) {
                    this.purchaseInProgress = true;
                    this.pendingPayload = subPayload;
                    launchBillingFlow(sku, "subs");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.purchaseInProgress = false;
            AnalyticsEvent.purchaseError(activity,"launchSubscriptionPurchaseFlow: " + e.getMessage(), sku);
            showErrorDialog(activity.getString(R.string.inapp_problem_setting_billing, e.getMessage()));
        }
    }

    /**
     * Nothing is shown for a dead activity; dismissing the dialog posts BillingCancelledEvent, and
     * any Throwable thrown while building the dialog is logged to analytics instead of
     * propagating.
     */
    void showErrorDialog(final String message) {
        if (Utils.isActivityDead(this.activity) || !(this.activity instanceof Activity)) {
            return;
        }
        try {
            Log.e("BillingWrapper", "**** InApp Error: " + message);

            final AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.Theme_Photo_Styled_Dialog);
            alert.setMessage(message);
            alert.setNeutralButton(R.string.ok, null);
            alert.setOnDismissListener(this::onErrorDialogDismissed);
            alert.create().show();

        } catch (final Throwable t) {
            AnalyticsUtils.logException(t, this.activity);
            t.printStackTrace();
        }
    }

    private void onErrorDialogDismissed(final DialogInterface dialog) {
        postBillingCancelled();
    }

    /**
     * onSetupError returns true when the implementer has handled the error itself and the default
     * dialog should be skipped.
     */
    public interface OnSetupFinishedListener {
        void onSetupFinished(final BillingWrapper billingWrapper);
        /**
         * @return skipDefaultErrorDialog
         */
        boolean onSetupError(final String errorMessage);
    }

    /**
     * onInventoryQueried reports separately whether a pro purchase and a subscription were found;
     * onInventoryQueryError returns true to suppress the default dialog.
     */
    public interface OnQueryInventoryListener {
        /**
         * @param hasProFeatures or else not_pro_subscriptions
         */
        void onInventoryQueried(final boolean hasProFeatures, final boolean hasSubscription);
        /**
         * @return skipDefaultErrorDialog
         */
        boolean onInventoryQueryError(final String errorMessage);
    }

}
