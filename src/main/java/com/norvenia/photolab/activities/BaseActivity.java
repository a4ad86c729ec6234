/*
 * Base activity that tints the status bar, tracks whether the pro version is owned, runs in-app
 * purchases and restores, and routes back and up presses. One billingWrapper field is shared by
 * onCreate, purchase, purchaseGoPro and queryInventory, and each of them creates it when it is
 * null. releaseBilling disposes it and clears it. onCreate also registers a receiver for the
 * billing PURCHASES_UPDATED broadcast, which starts a restore, and onStart/onStop bind the
 * activity to EventBus so the sticky purchase event reaches handle. onDestroy unregisters the
 * receiver, closes the restore dialog, releases billing and drops ad listeners tied to this
 * activity.
 */
package com.norvenia.photolab.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.events.ProVersionJustBoughtEvent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.PrefsPreloader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.Icepick;
import icepick.State;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    public static final String TAG = Utils.getTag(BaseActivity.class);

    public static int getPrimaryDarkColor(Context context) {
        return ResourcesCompat.getColor(context.getResources(), R.color.colorPrimaryDark, null);
    }

    public void setStatusBarColor(int color) {
        if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(color);
        }
    }

    public final void applyPrimaryStatusBarColor(Context context) {
        setStatusBarColor(getPrimaryDarkColor(context));
    }

    /**
     * Returns null below Lollipop, so callers must check for null before unboxing.
     */
    public Integer getStatusBarColor() {
        if (Utils.hasLollipop()) {
            return getWindow().getStatusBarColor();
        }
        return null;
    }

    /**
     * Set true when purchase or purchaseGoPro starts a flow and cleared by handle; Icepick keeps
     * it so that onCreate can reopen billing when the activity is recreated in the middle of a
     * purchase.
     */
    @State
    protected boolean mUpgrading;

    /**
     * Null whenever no billing connection is held; releaseBilling disposes it and sets it back to
     * null.
     */
    private BillingWrapper billingWrapper = null;
    private BroadcastReceiver promoReceiver;
    private BaseActivity.OnBackPressedListener backPressedListener;
    boolean hasPro;
    /**
     * Whether the pro purchase has already been acted on. handle reacts only while this is false
     * and then sets it true, so a sticky event delivered again on each onStart triggers
     * onProVersionJustBought once.
     */
    @State
    protected boolean mLastHasPro;

    public interface OnBackPressedListener {
        /**
         * Returns true when it consumed the press, which stops all further back handling. It
         * receives handleBackPress's isUp: true for the up arrow, false for system back.
         */
        boolean handleBackPressed(boolean isUp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the window's setStatusBarColor to take
        // effect.
        if (Utils.hasLollipop()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            applyPrimaryStatusBarColor(this);
        }

        // The base class gets the bundle returned by Utils.prepareSavedState, while Icepick below
        // restores from the original savedInstanceState.
        super.onCreate(Utils.prepareSavedState(this, getIntent(), savedInstanceState));

        Icepick.restoreInstanceState(this, savedInstanceState);

        hasPro = BillingWrapper.isProStored(this);
        // On a fresh start, or when not pro, this mirrors the stored flag. After recreation with
        // pro stored, the saved value is kept, so a purchase made before recreation still reaches
        // onProVersionJustBought. For example, a saved false with hasPro true leaves mLastHasPro
        // false.
        if (savedInstanceState == null || !hasPro) {
            mLastHasPro = hasPro;
        }

        // Billing opens eagerly only on a fresh start, only for users without pro or with a stored
        // subscription, and only in subclasses that override shouldCreateBilling to return true.
        if ((!hasPro || BillingWrapper.hasStoredSubscription(this)) && billingWrapper == null && shouldCreateBilling()) {
            if (savedInstanceState == null) {
                billingWrapper = new BillingWrapper(this, true, setupListener);
            }
        }

        if (savedInstanceState != null) {
            mUpgrading = savedInstanceState.getBoolean("mUpgrading");
            // A purchase was under way when the activity was recreated, so the inventory query
            // time is reset and a new wrapper is opened. billingWrapper is still null here,
            // because the block above skips creation on recreation.
            if (mUpgrading) {
                BillingWrapper.resetLastInventoryQueryTime();
                billingWrapper = new BillingWrapper(this, true, setupListener);
            }
        }

        IntentFilter promo = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        promoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "PromoReceiver.onReceive");
                // The reset comes before the finished check, so it happens even while the activity
                // is closing; only a live activity goes on to restore, tagged promo_code.
                BillingWrapper.resetLastInventoryQueryTime();
                if (isFinishedOrDestroyed()) return;
                restoreFromPromo("promo_code");
            }
        };
        registerReceiver(promoReceiver, promo);
    }

    /**
     * Hook for subclasses; the default false keeps onCreate from opening billing on a fresh start.
     */
    protected boolean shouldCreateBilling() {
        return false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        PrefsPreloader.preload(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    private boolean destroyed;

    @Override
    public void onDestroy() {
        this.destroyed = true;

        if (promoReceiver != null) {
            unregisterReceiver(promoReceiver);
        }
        dismissRestoreProgress();
        releaseBilling();

        AdCellFetcher fetcher = AdCellFetcher.getInstance();
        if (fetcher != null) {
            // Removing through the iterator drops the listeners bound to this activity during
            // iteration without a ConcurrentModificationException, so the fetcher's listeners stop
            // referring to the destroyed activity.
            Iterator<AdCellFetcher.AdListener> it = fetcher.listeners.iterator();
            while (it.hasNext()) {
                if (it.next().getContext() == this) {
                    it.remove();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers any sticky ProVersionJustBoughtEvent to handle; onStop unregisters,
        // so events arrive only while the activity is started.
        EventBus.getDefault().register(this);
        getClass().getSimpleName();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        getClass().getSimpleName();
        super.onStop();
    }

    /**
     * Subclass hook run on the main thread after a purchase event; alreadyPro is the hasPro value
     * read in onCreate.
     */
    protected void onProVersionJustBought(boolean isNew, boolean isSubscription, boolean alreadyPro) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProVersionJustBoughtEvent event) {
        // Cleared on every event, even when mLastHasPro means the callback is skipped.
        mUpgrading = false;

        if (!mLastHasPro) {
            // Posting runs the callback after the current event dispatch. The finished check is
            // repeated when it runs, and mLastHasPro becomes true only if the callback actually
            // ran.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishedOrDestroyed()) {
                        return;
                    }
                    onProVersionJustBought(event.isNew, event.isSubscription, hasPro);
                    mLastHasPro = true;
                }
            });
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = super.getSupportParentActivityIntent();
        // With no declared parent and this activity as the task root, up falls back to the main
        // activity intent instead of null.
        if (intent == null && isTaskRoot()) {
            intent = getMainActivityIntent();
        }
        return intent;
    }

    public Intent getMainActivityIntent() {
        return MainActivity.createIntent(this);
    }

    /**
     * The steps run in this order: analytics, then the listener (which can consume the press),
     * then up navigation, then default back. Nothing runs once the activity is finishing or
     * destroyed.
     */
    protected void handleBackPress(boolean isUp) {
        if (isFinishedOrDestroyed()) return;

        trackBackPressed(isUp);

        if (backPressedListener != null && backPressedListener.handleBackPressed(isUp)) {
            return;
        }

        // Up navigation is tried for up presses, or on the task root when settings ask for it.
        if (((Settings.needHandleBackOnRootScreen(this) && isTaskRoot()) || isUp) && onSupportNavigateUp()) {
            return;
        }

        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            // Only the state-loss error thrown after onSaveInstanceState is logged and swallowed;
            // any other IllegalStateException is rethrown.
            if ("Can not perform this action after onSaveInstanceState".equals(e.getMessage())) {
                Log.e(TAG, "Ignore exception", e);
            } else {
                throw e;
            }
        }
    }

    public void trackBackPressed(boolean isUp) {
        AnalyticsEvent.backPressed(this, isUp);
    }

    public void setOnBackPressedListener(BaseActivity.OnBackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    public BaseActivity.OnBackPressedListener getOnBackPressedListener() {
        return backPressedListener;
    }

    /**
     * Clears only when the given listener is the current one, so removing an older listener leaves
     * a newer one in place.
     */
    public final void removeOnBackPressedListener(BaseActivity.OnBackPressedListener backPressedListener) {
        if (this.backPressedListener == backPressedListener) {
            this.backPressedListener = null;
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        handleBackPress(false);
    }

    /**
     * Listener for the wrappers opened in onCreate: a successful setup needs no action, and a
     * setup error releases billing and returns true.
     */
    final BillingWrapper.OnSetupFinishedListener setupListener = new BillingWrapper.OnSetupFinishedListener() {
        @Override
        public final void onSetupFinished(BillingWrapper inventory) {
        }

        @Override
        public final boolean onSetupError(String error) {
            releaseBilling();
            return true;
        }

    };

    public final void openProBanner(String source) {
        AnalyticsEvent.proBannerOpen(this, source);
        try {
            startActivity(ProBannerActivity.createIntent(this));
        } catch (ActivityNotFoundException e) {
            ErrorLocalization.showError(this, TAG, e);
        }
    }

    public final void purchase(final String sku, final String extra) {
        // Users who already have pro get a tip toast and no flow. Otherwise mUpgrading is set
        // before billing starts, so it survives recreation during the flow.
        if (BillingWrapper.isProStored(this)) {
            Utils.showToast(this, R.string.inapp_already_purchased, ToastType.TIP);
            return;
        }

        mUpgrading = true;

        if (billingWrapper == null) {
            // A new wrapper launches the purchase from onSetupFinished once setup completes, while
            // an existing wrapper launches it at once. A setup error releases billing and returns
            // false.
            billingWrapper = new BillingWrapper(this, false, new BillingWrapper.OnSetupFinishedListener() {
                @Override
                public final void onSetupFinished(BillingWrapper inventory) {
                    inventory.launchPurchaseFlow(sku, extra);
                }

                @Override
                public final boolean onSetupError(String error) {
                    releaseBilling();
                    return false;
                }
            });
        } else {
            billingWrapper.launchPurchaseFlow(sku, extra);
        }
    }

    public final void purchaseGoPro(final String sku, final String trialDays, final String startingDiscount) {
        // Same steps as purchase, but for a subscription with trial days and a starting discount;
        // nothing happens when settings disable the go-pro in-app.
        if (!Settings.isGoProInAppEnable(this)) {
            return;
        }
        if (BillingWrapper.isProStored(this)) {
            Utils.showToast(this, R.string.inapp_already_purchased, ToastType.TIP);
            return;
        }

        mUpgrading = true;

        if (billingWrapper == null) {
            billingWrapper = new BillingWrapper(this, false, new BillingWrapper.OnSetupFinishedListener() {
                @Override
                public final void onSetupFinished(BillingWrapper inventory) {
                    inventory.launchSubscriptionPurchaseFlow(sku, trialDays, startingDiscount);
                }

                @Override
                public final boolean onSetupError(String error) {
                    releaseBilling();
                    return false;
                }
            });
        } else {
            billingWrapper.launchSubscriptionPurchaseFlow(sku, trialDays, startingDiscount);
        }
    }

    /**
     * Runs an inventory query for the given listener. A new wrapper queries once its setup
     * finishes, and an existing wrapper that is set up queries now. An existing wrapper still in
     * setup gets its setup listener replaced, so the query follows setup.
     */
    private void queryInventory(final BillingWrapper.OnQueryInventoryListener listener) {
        final BillingWrapper.OnSetupFinishedListener setupListener = new BillingWrapper.OnSetupFinishedListener() {
            @Override
            public final boolean onSetupError(String error) {
                releaseBilling();
                // A setup error is passed on to the inventory listener; with no listener it
                // returns false.
                return listener != null && listener.onInventoryQueryError(error);
            }

            @Override
            public final void onSetupFinished(BillingWrapper inventory) {
                inventory.queryInventoryAsync();
            }
        };
        if (billingWrapper == null) {
            billingWrapper = new BillingWrapper(this, false, setupListener, listener);
        } else {
            billingWrapper.inventoryListener = listener;
            if (billingWrapper.setupSucceeded) {
                billingWrapper.queryInventoryAsync();
            } else {
                billingWrapper.setupListener = setupListener;
            }
        }
    }

    /**
     * Dispose failures are logged and swallowed, and the field is cleared either way, so a later
     * call creates a fresh wrapper.
     */
    protected final void releaseBilling() {
        if (billingWrapper != null) {
            try {
                billingWrapper.dispose();
            } catch (Throwable throwable) {
                AnalyticsUtils.logException(throwable, this);
                throwable.printStackTrace();
            }
            billingWrapper = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            if (("com.google.android.c2dm.permission.RECEIVE".equals(permissions[i])
                || "com.google.android.c2dm.permission.SEND".equals(permissions[i])) && grantResults.length > i) {
                AnalyticsEvent.pushPermissionResult(this, grantResults[i]);
            }
        }
    }

    public final void restoreFromPromo(String source) {
        AnalyticsEvent.inAppAction(getApplicationContext(), "restore", source);
        restorePurchases();
    }

    public final void restorePurchases() {
        try {
            // On success the progress dialog closes and one of two messages appears: nothing to
            // restore when neither a purchase nor a subscription is found, otherwise restore
            // completed. An error shows its text and returns true. A finishing activity gets no
            // dialog, and on error the listener returns false.
            BillingWrapper.OnQueryInventoryListener listener = new BillingWrapper.OnQueryInventoryListener() {

                @Override
                public final void onInventoryQueried(boolean hasPurchase, boolean hasSubscription) {
                    if (isFinishedOrDestroyed()) return;
                    dismissRestoreProgress();
                    final String message = getString(!hasPurchase && !hasSubscription ? R.string.inapp_no_items_to_restore : R.string.inapp_restore_completed);
                    if (!isFinishedOrDestroyed()) {
                        new AlertDialog.Builder(BaseActivity.this, R.style.Theme_Photo_Styled_Dialog).setMessage(message).setNeutralButton(R.string.ok, null).show();
                    }
                }

                @Override
                public final boolean onInventoryQueryError(String error) {
                    if (isFinishedOrDestroyed()) return false;
                    dismissRestoreProgress();
                    if (!isFinishedOrDestroyed()) {
                        new AlertDialog.Builder(BaseActivity.this, R.style.Theme_Photo_Styled_Dialog).setMessage(error).setNeutralButton(R.string.ok, null).show();
                    }
                    return true;
                }
            };
            showRestoreProgress();
            try {
                queryInventory(listener);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                listener.onInventoryQueryError(throwable.getMessage());
            }
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.logException(th, this);
        }
    }

    ProgressDialog restoreDialog;

    private void showRestoreProgress() {
        dismissRestoreProgress();
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.inapp_restore_in_progress));
        // The drawable is mutated before tinting so the color filter does not spread to other
        // users of the shared drawable state.
        Drawable indeterminateDrawable = new ProgressBar(this).getIndeterminateDrawable().mutate();
        indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
        progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog and releases billing, which abandons the query; touches outside
        // the dialog are ignored.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        releaseBilling();
                    }
                });
        progressDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Clears the field however the dialog closes, including cancel, if it
                        // still holds this dialog.
                        if (restoreDialog == dialog) {
                            restoreDialog = null;
                        }
                    }
                });
        progressDialog.show();
        restoreDialog = progressDialog;
    }

    private void dismissRestoreProgress() {
        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }
    }

    public boolean isFinishedOrDestroyed() {
        return Utils.isFinishedOrDestroyed(this);
    }
}
