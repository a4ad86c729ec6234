/*
 * Runs the main screen, which fills the content frame, tagged "MainPage", with either the tabbed
 * main page or a single category list. mIsGroupContent and mContentId record which of the two is
 * shown and which tab or category it is. openContent is the one place that switches between them,
 * and the drawer selection, back handling and toolbar mode follow those two fields. At startup the
 * screen may hand off to a deep link, or to the tablet activity on a non-phone device. Work passed
 * to runWhenReady waits until the launch web banner phase has ended.
 */
package com.norvenia.photolab.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.norvenia.aiportraits.R;
import com.norvenia.kbd.activities.KbdPhotoChooserActivity;
import com.norvenia.photolab.activities.portrait.MainActivityTablet;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.SideCategoryGroup;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.BottomNavigationView;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ProfileHeaderFragment;
import com.norvenia.photolab.fragments.SearchFragment;
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;
import java.util.ArrayList;

public class MainActivity extends ToolbarActivity implements Toolbar.OnMenuItemClickListener {

    public static final String TAG = Utils.getTag(MainActivity.class);

    /**
     * Request code checked in onActivityResult; a result of any kind for this code ends the web
     * banner phase.
     */
    public static final int REQUEST_WEBBANNER = 382;

    /**
     * Set to each value passed to updateLoadingViews, and kept across recreation.
     */
    @State
    protected boolean mLoadingState = false;

    public BottomNavigationView bottomNavigation;
    private View bottomNavigationContainer;
    private Tab tab;

    public boolean categorySelected = false;

    /**
     * Boxed so that null can mean no intent asked for content; onContentHidden falls back to the
     * default tab only while this field and mIntentContentId are both null.
     */
    @State
    protected Boolean mIntentIsGroupContent;
    /**
     * True while a category list fills the content frame, false while the tabbed main page does.
     */
    @State
    protected boolean mIsGroupContent;

    @State
    protected Integer mIntentContentId;
    /**
     * Holds a category id in group mode and a tab id in tab mode; onSaveInstanceState refreshes it
     * from the tab currently shown.
     */
    @State
    protected int mContentId;

    /**
     * Set to true by a drawer item click and back to false in onStart; after recreation
     * onPostCreate closes the drawer again when it is true.
     */
    @State
    protected boolean mIsDrawerClosed;

    /**
     * Tracks the app bar: the offset listener sets it, and so does setAppBarExpanded, which
     * onCreate uses to put back the restored state.
     */
    @State
    protected boolean mIsToolbarExpanded = true;

    /**
     * Decoded from the feed_type extra; null when the intent carries no such extra.
     */
    @State
    protected FeedFragment.FeedType mFeedType;

    @Nullable
    View searchContainer;
    @Nullable
    private Toolbar actionToolbar;

    ToastCompat toast;

    /**
     * True once the launch web banner phase is over; runIfStopped runs work only while it is true,
     * and unlockDrawer clears it.
     */
    @State
    protected boolean mWebBannerStopped = false;
    /**
     * One slot for work deferred by runWhenReady, where a later call replaces an earlier one;
     * running it does not clear the slot, so stopWebBanner and onStart may run it again.
     */
    @Nullable
    Runnable pendingRunnable;

    /**
     * Phones get this class and every other device gets MainActivityTablet, so callers always land
     * on the right layout.
     */
    public static Intent createIntent(Context context) {
        boolean isPortraitIntent = Utils.isPhone(context);
        return new Intent(context, isPortraitIntent ? MainActivity.class : MainActivityTablet.class);
    }

    public static Intent createIntentForContent(@NonNull Context context, boolean isGroup, int contentId) {
        return createIntentForContentWithType(context, isGroup, contentId, null);
    }

    /**
     * The feed type is stored as its enum ordinal and turned back into a value by FeedType.create,
     * so both sides rely on the same constant order.
     */
    public static Intent createIntentForContentWithType(@NonNull Context context, boolean isGroup, int contentId, FeedFragment.FeedType feedType) {
        Intent intent = createIntent(context);

        intent.putExtra("is_group", isGroup);
        intent.putExtra("content_id", contentId);
        if (feedType != null) {
            intent.putExtra("feed_type", feedType.ordinal());
        }

        return intent;
    }

    public final boolean isWebBannerStopped() {
        return mWebBannerStopped;
    }

    @Override
    protected final void setupToolbar() {
        // Goes through super on purpose: this class overrides setOnMenuItemClickListener to store
        // an extra listener, and that override must not receive this activity.
        super.setOnMenuItemClickListener(this);
        super.setupDrawerToggle();
    }

    @Nullable
    @Override
    public final androidx.appcompat.widget.Toolbar getToolbar() {
        return actionToolbar;
    }

    @Override
    protected final void onProVersionJustBought(boolean oldIsPro, boolean isProStored, boolean isProActivated) {
        super.onProVersionJustBought(oldIsPro, isProStored, isProActivated);
        if (Utils.isDestroyed(this)) {
            return;
        }

        // Once pro is bought, any consent form already opened by showGdprCheck is dismissed;
        // showGdprCheck itself does nothing for users whose pro status is stored.
        if (gdprChecker != null) {
            gdprChecker.form.dismiss();
        }
    }

    @Override
    protected final int getContainerLayoutRes() {
        return R.layout.main_content_container;
    }

    @Override
    protected final boolean shouldCreateBilling() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean doNotRedirect = Utils.isPhone(this);

        // A plain MainActivity on a non-phone device starts MainActivityTablet with the same
        // extras and then finishes. super.onCreate(null) is still called because Android requires
        // it, and the null keeps the old state from being restored into an activity that is about
        // to close.
        if (!doNotRedirect && !(this instanceof MainActivityTablet)) {
            super.onCreate(null);
            Intent intent = createIntent(this);
            Intent orig = getIntent();
            if (orig != null) {
                intent.putExtras(orig);
            }
            startActivity(intent);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        try {
            // A pending Firebase Dynamic Link whose URI is not empty hands the launch to
            // DeepLinksActivity and finishes this activity. Failures are logged and do not stop
            // startup.
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public final void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null && pendingDynamicLinkData.a != null) {
                                String link = pendingDynamicLinkData.a.a;
                                if (link != null) {
                                    deepLink = Uri.parse(link);
                                }
                            }
                            if (!Utils.isUriEmpty(deepLink)) {
                                Intent openDeepLinkIntent = DeepLinksActivity.buildPushIntent(
                                        MainActivity.this, null, null, null, !AnalyticsWrapper.getInstance(MainActivity.this).isSessionStarted(), false);
                                openDeepLinkIntent.setData(deepLink);
                                finish();
                                startActivity(openDeepLinkIntent);
                            }
                        }
                    });
        } catch (Throwable throwable) {
            AnalyticsUtils.logException(throwable, this);
            throwable.printStackTrace();
        }

        try {
            // A deferred Facebook app link with a non-empty target URI takes the same route to
            // DeepLinksActivity. Errors inside the callback are caught there, because it runs
            // outside this try block.
            AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), new AppLinkData.CompletionHandler() {
                @Override
                public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    try {
                        if (appLinkData != null) {
                            Uri targetUri = appLinkData.getTargetUri();
                            if (!Utils.isUriEmpty(targetUri)) {
                                Intent openDeepLinkIntent = DeepLinksActivity.buildPushIntent(
                                        MainActivity.this, null, null, null, !AnalyticsWrapper.getInstance(MainActivity.this).isSessionStarted(), false);
                                openDeepLinkIntent.setData(targetUri);
                                finish();
                                startActivity(openDeepLinkIntent);
                                Log.i(TAG, "onDeferredAppLink: " + appLinkData.getArgumentBundle().toString());
                                return;
                            }
                        }
                        Log.i(TAG, "onDeferredAppLink: AppLinkData is Null");
                    } catch (Throwable throwable) {
                        AnalyticsUtils.logException(throwable, MainActivity.this);
                        throwable.printStackTrace();
                    }
                }
            });
        } catch (Throwable throwable) {
            AnalyticsUtils.logException(throwable, this);
            throwable.printStackTrace();
        }

        Utils.initialize();

        final AdCellFetcher fetcher = AdCellFetcher.getOrCreateInstance(this);
        // A recreation less than 3000 ms after the prerotate_time stamp written in
        // onSaveInstanceState counts as a rotation, and the ad refresh is skipped. For example, a
        // save at time t followed by a recreate at t+1200 skips the refresh, while a recreate at
        // t+5000 refreshes the expired cells.
        boolean refreshed = savedInstanceState != null
                && savedInstanceState.containsKey("prerotate_time")
                && System.currentTimeMillis() - savedInstanceState.getLong("prerotate_time") < 3000;
        if (!refreshed) {
            fetcher.refreshExpired();
        }

        inflateToolbarMenu(R.menu.main_with_profile);

        if (!Utils.isAdsEnabled(this)) {
            updateAd(false);
        }

        actionToolbar = findViewById(R.id.action_toolbar);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigationContainer = findViewById(R.id.bottom_navigation_container);

        ((AppBarLayout) findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Starts at MIN_VALUE so that the first callback is never ignored as a repeat.
            private int lastOffset = Integer.MIN_VALUE;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (offset == lastOffset) return;

                lastOffset = offset;
                // An offset of 0 means the app bar is fully expanded; AppBarLayout reports
                // negative offsets as it collapses, and any of those counts as collapsed.
                mIsToolbarExpanded = offset == 0;
            }
        });

        super.setAppBarExpanded(mIsToolbarExpanded, false);

        searchContainer = findViewById(R.id.search_container);

        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // On a fresh start both the intent copy and the current copy come from the extras. A
            // missing content_id falls back to the default tab from Settings, and a missing
            // is_group means tab mode.
            mIntentIsGroupContent = mIsGroupContent = intent.getBooleanExtra("is_group", false);
            mIntentContentId = mContentId = intent.getIntExtra("content_id", Settings.getDefaultTab(getApplicationContext()));
            mFeedType = intent.hasExtra("feed_type") ?
                    FeedFragment.FeedType.create(intent.getIntExtra("feed_type", CompositionFragment.DEFAULT_FEED_TYPE.ordinal())) : null;
        } else {
            // After recreation the fragment manager has already put back a SearchFragment if one
            // was shown, so its container is made visible again to match.
            Fragment fragmentSearch = getSupportFragmentManager().findFragmentById(R.id.search_container);
            if (fragmentSearch instanceof SearchFragment) {
                searchContainer.setVisibility(View.VISIBLE);
            }
        }

        // Until the drawer categories are loaded, a category id cannot be mapped to a drawer row,
        // so the selection waits in categoryGroup.pendingRunnable; otherwise it runs now.
        if (categoryGroup != null && !SideCategoryGroup.hasCategories()) {
            // select the initial drawer item once the categories are loaded
            categoryGroup.pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Utils.isDestroyed(MainActivity.this)) return;

                    restoreDrawerSelection();
                }
            };
        } else {
            restoreDrawerSelection();
        }

        // Back is handled in this order: the listener stored by setOnBackPressedListener, then
        // closing search, then the content back stack, then the exit confirmation. Returning true
        // consumes the press, and false lets the default back action go ahead.
        super.setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {

            @Override
            public final boolean handleBackPressed(boolean isUp) {
                if (backPressedListener != null && backPressedListener.handleBackPressed(isUp)) {
                    return true;
                }

                if (searchContainer.getVisibility() == View.VISIBLE) {
                    setSearchVisible(false, true);
                    return true;
                }

                if (!loading) {
                    int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                    // One entry means a category list was pushed over the tabbed page, and
                    // returning false lets that pop happen. Tab mode and the first page row in the
                    // drawer are set first, so they match the page that comes back.
                    if (backStackEntryCount == 1) {
                        applyContentMode(false);
                        mIsGroupContent = false;
                        int selected = groupAdapter.getGlobalPosition(pageGroup, 0);
                        if (selected != -1) {
                            groupAdapter.setSelectedPosition(selected);
                        }
                        return false;
                    } else if (backStackEntryCount == 0) {
                        GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.getPositionInfo(groupAdapter.selectedPosition);
                        if (info != null && info.adapter == categoryGroup) {
                            showDefaultPage();
                            int selected = groupAdapter.getGlobalPosition(pageGroup, 0);
                            if (selected != -1) {
                                groupAdapter.setSelectedPosition(selected);
                            }
                            return true;
                        }
                    }
                }

                // With confirmation turned off the activity leaves at once. While the toast from
                // an earlier press is still showing, this second press also leaves.
                if (!Settings.confirmExit(MainActivity.this) || toast != null || Utils.isDestroyed(MainActivity.this)) {
                    return false;
                }

                toast = Utils.makeToast(MainActivity.this, R.string.confirm_exit_toast, ToastType.MESSAGE);
                toast.show();

                final View toastView = toast.getView();
                if (toastView != null) {
                    // hideToastRunnable clears the toast after 1500 ms, so a back press after that
                    // window asks again instead of exiting.
                    toastView.postDelayed(hideToastRunnable, 1500);
                }

                AnalyticsEvent.confirmExitShown(MainActivity.this);

                return true;
            }
        });
    }

    /**
     * Dismisses and forgets the exit toast, unless the activity is gone or the toast was already
     * cleared by onPause.
     */
    final Runnable hideToastRunnable = new Runnable() {

        @Override
        public void run() {
            if (!Utils.isDestroyed(MainActivity.this) && toast != null) {
                toast.dismiss();
                toast = null;
            }
        }
    };

    /**
     * Returns early when nothing would change: adding while a ProfileHeaderFragment is already
     * there, or removing from an empty container. Removal takes away whatever fragment fills the
     * container. commitAllowingStateLoss lets this run even after state has been saved.
     */
    private void updateProfileHeader(boolean isNeedToAdd) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.app_bar_extra_container);
        if (isNeedToAdd) {
            if (fragment instanceof ProfileHeaderFragment) return;
        } else if (fragment == null) return;

        if (isNeedToAdd) {
            fm.beginTransaction().replace(R.id.app_bar_extra_container, ProfileHeaderFragment.newInstance(), ProfileHeaderFragment.TAG).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * A null tab puts back the defaults: the bottom_navi_bg background, colorPrimary on the app
     * bar and the primary dark status bar. The tab is stored so the status bar color can be put
     * back when search closes.
     */
    public final void applyTabTheme(Tab tab) {
        this.tab = tab;

        bottomNavigation.setTheme(tab);

        if (tab != null && tab.theme.tabBarBackground != null) {
            bottomNavigationContainer.setBackgroundColor(tab.theme.tabBarBackground);
        } else {
            bottomNavigationContainer.setBackgroundResource(R.drawable.bottom_navi_bg);
        }

        findViewById(R.id.app_bar_layout).setBackgroundColor(tab != null && tab.theme.toolbarColor != null ? tab.theme.toolbarColor : ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        applyStatusBarColor(tab);

        // A bottom bar with one item is never shown, whatever the tab asks for.
        if (bottomNavigation.hasSingleItem()) {
            setBottomNavContainerVisible(false);
        }
    }

    private void applyStatusBarColor(Tab tab) {
        setStatusBarColor(tab != null && tab.theme.statusBarColor != null ? tab.theme.statusBarColor : getPrimaryDarkColor(this));
    }

    public final void setSearchVisible(final boolean visible, boolean animate) {
        if (Utils.isDestroyed(this)) return;

        // Opening search needs a network connection; without one the user sees a toast and nothing
        // changes.
        if (visible && !Utils.isOnline(this)) {
            Utils.makeToast(this, R.string.no_connection, ToastType.MESSAGE).show();
            return;
        }

        if (searchContainer != null) {
            if (Utils.hasLollipop() && animate) {
                final View view = searchContainer;
                if (view != null && (visible || view.getVisibility() == View.VISIBLE)) {
                    try {
                        Resources res = getResources();
                        DisplayMetrics metrics = res.getDisplayMetrics();
                        // The radius is the screen diagonal, so the circle covers the whole screen
                        // from any center. For example, 1080×1920 px gives about 2202.
                        final int radius = (int) Math.hypot(metrics.widthPixels, metrics.heightPixels);

                        Menu menu = getToolbarMenu();
                        MenuItem menuItem = null;
                        if (menu != null) {
                            menuItem = menu.findItem(R.id.buy);
                        }

                        // The circle's center sits half an icon slot of 50 dp from the right edge,
                        // one slot further when the buy item is visible. At 150 px per 50 dp with
                        // buy visible, 1.5 × 150 = 225, so centerX is the width minus 225.
                        float menuItems = 0.5f + ((menuItem == null || !menuItem.isVisible()) ? 0 : 1);
                        final int cxOffset = (int) (menuItems * Utils.dpToPx(50));
                        final int centerX = metrics.widthPixels - cxOffset;
                        // Half the toolbar height, found by shifting right one bit, puts the
                        // center on the toolbar's middle line.
                        final int centerY = res.getDimensionPixelOffset(R.dimen.toolbar_height) >> 1;

                        Animator animator;

                        if (visible) {
                            // The view must be visible before the reveal starts, or there is
                            // nothing to animate.
                            view.setVisibility(View.VISIBLE);
                            animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0, radius);
                        } else {
                            animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, radius, 0);
                        }

                        animator.setDuration(400);
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A hidden view becomes GONE only once the shrinking circle has
                                // finished, so the animation can still be seen.
                                if (!visible && !Utils.isDestroyed(MainActivity.this)) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        });
                        animator.start();
                    } catch (Throwable t) {
                        // If the animation fails, the target visibility is set directly, so the
                        // container still ends up in the requested state.
                        t.printStackTrace();
                        AnalyticsUtils.logException(t, this);
                        int newVisibility = visible ? View.VISIBLE : View.GONE;
                        if (view.getVisibility() != newVisibility) view.setVisibility(newVisibility);
                    }
                }
            } else {
                searchContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        if (Utils.hasLollipop()) {
            if (visible) {
                setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.search_app_bar_bg, null));
            } else {
                applyStatusBarColor(tab);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // Each time search is shown it gets a fresh SearchFragment; hiding removes whatever
        // fragment fills the container.
        if (visible) {
            FragmentTransaction fTrans = fm.beginTransaction();
            fTrans.replace(R.id.search_container, new SearchFragment(), SearchFragment.logTag);
            fTrans.commitAllowingStateLoss();
        } else {
            if (fm.findFragmentById(R.id.search_container) != null) {
                FragmentTransaction fTrans = fm.beginTransaction();
                fTrans.remove(fm.findFragmentById(R.id.search_container));
                fTrans.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerWrapper != null) {
            drawerWrapper.onPostCreate(savedInstanceState);
            // Recreation can bring the drawer back open; it is closed when the last drawer item
            // click had closed it.
            if (drawerWrapper.isDrawerOpened() && savedInstanceState != null && mIsDrawerClosed) {
                //for restore state
                drawerWrapper.closeDrawer();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with both is_group and content_id changes the content; any other new
        // intent just closes search below.
        if (intent != null && intent.hasExtra("is_group") && intent.hasExtra("content_id")) {
            if (groupAdapter != null && pageGroup != null) {
                int position = groupAdapter.getGlobalPosition(pageGroup, 0);
                if (position != -1) {
                    groupAdapter.setSelectedPosition(position);
                }
            }
            mFeedType = intent.hasExtra("feed_type") ?
                    FeedFragment.FeedType.create(intent.getIntExtra("feed_type", CompositionFragment.DEFAULT_FEED_TYPE.ordinal())) : null;
            mIntentIsGroupContent = intent.getBooleanExtra("is_group", false);
            // A missing content_id falls back to the default tab, the same rule onCreate uses.
            mIntentContentId = intent.getIntExtra("content_id", Settings.getDefaultTab(getApplicationContext()));
            openContent(mIntentIsGroupContent, mIntentContentId, null);
            setAppBarExpanded(true, true);
        }

        setSearchVisible(false, false);
    }

    @Override
    protected final void updateLoadingViews(boolean show) {
        // Read before super changes the views, so it tells whether the fullscreen loader was
        // visible up to now.
        boolean changingStyle = fullscreenLoadingView != null && fullscreenLoadingView.getVisibility() == View.VISIBLE;

        super.updateLoadingViews(show);

        mLoadingState = show;

        // Only when the fullscreen loader goes from shown to hidden is the launch banner check
        // done off the main thread, on the serial executor. The banner is launched when the check
        // returns true, and stopWebBanner runs in every case once the activity is still alive.
        if (!show && changingStyle != show) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // A null result stands for "activity gone", and onPostExecute treats it like
                    // false.
                    return Utils.isDestroyed(MainActivity.this) ? null : WebBannerActivity.shouldShowOnLaunchBanner(MainActivity.this);
                }

                @Override
                protected void onPostExecute(Boolean shouldShow) {
                    if (Utils.isDestroyed(MainActivity.this)) return;

                    if (shouldShow != null && shouldShow) {
                        WebBannerActivity.launchOnLaunchBanner(MainActivity.this);
                    }
                    stopWebBanner();
                }
            }.executeOnExecutor(Utils.SERIAL_EXECUTOR);
        }

        if (show && toolbar != null) {
            toolbar.clearAnimation();
        }
    }

    private GDPRChecker gdprChecker;

    /**
     * Runs at most once per activity instance, because gdprChecker stays set. It is skipped for
     * stored pro users and when Settings asks to skip the GDPR check.
     */
    final void showGdprCheck() {
        if (Utils.isDestroyed(this) || gdprChecker != null || BillingWrapper.isProStored(this) || Settings.isGdprSkip(this)) {
            return;
        }

        gdprChecker = new GDPRChecker(this, false);
        gdprChecker.requestConsent();
    }

    /**
     * Returns true only if the runnable ran, which needs a non-null runnable and the banner phase
     * to be over; runWhenReady stores the runnable otherwise.
     */
    private boolean runIfStopped(Runnable runnable) {
        if (runnable != null && mWebBannerStopped) {
            runnable.run();
            return true;
        }
        return false;
    }

    /**
     * Puts the banner phase back: the stopped flag is cleared and the drawer is locked closed,
     * when a drawer panel exists.
     */
    final void unlockDrawer() {
        mWebBannerStopped = false;
        if (drawerWrapper != null && drawerWrapper.panel != null) {
            drawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Ends the banner phase: asks for consent if needed, sets the stopped flag, unlocks the drawer
     * and runs any deferred work.
     */
    final void stopWebBanner() {
        showGdprCheck();
        mWebBannerStopped = true;
        if (drawerWrapper != null && drawerWrapper.panel != null) {
            drawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        runIfStopped(pendingRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for the banner request ends the banner phase, including a cancel.
        if (requestCode == REQUEST_WEBBANNER) {
            stopWebBanner();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onContentHidden() {
        super.onContentHidden();

        // Falls back to the default tab only when no intent recorded any content and the screen is
        // on a different tab.
        if (mIntentIsGroupContent == null && mIntentContentId == null) {
            int defaultContentId = Settings.getDefaultTab(getApplicationContext());
            if (!mIsGroupContent && mContentId != defaultContentId) {
                openContent(false, defaultContentId, null);
            }
        }
    }

    @Override
    protected final void onDrawerOpened() {
        super.onDrawerOpened();

        refreshHeader();
        if (Utils.isDestroyed(this)) {
            return;
        }
        // The open search page gets a refresh each time the drawer opens.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SearchFragment.logTag);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Choosing About in the drawer selects its row before AboutActivity starts. Coming back
        // moves the selection to the row for the page actually on screen: the category of the
        // shown list, or the first page row for the tabbed page.
        if (groupAdapter != null && groupAdapter.selectedPosition != -1) {
            GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(groupAdapter.selectedPosition);
            if (positionInfo != null && positionInfo.adapter == aboutGroup) {

                FragmentManager fm = getSupportFragmentManager();

                Fragment content = fm.findFragmentByTag("MainPage");
                if (content instanceof ContentListFragment) {
                    int categoryId = ((ContentListFragment) content).getCategoryId();
                    if (categoryId != -1 && categoryGroup != null) {
                        int index = SideCategoryGroup.indexOfCategoryId(categoryId);
                        if (index != -1) {
                            int selected = groupAdapter.getGlobalPosition(categoryGroup, index);
                            groupAdapter.setSelectedPosition(selected);
                        }
                        return;
                    }
                } else if (content instanceof MainTabsFragment) {
                    if (pageGroup != null) {
                        int selected = groupAdapter.getGlobalPosition(pageGroup, 0);
                        groupAdapter.setSelectedPosition(selected);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dismissed exit toast is also forgotten, so the first back press after returning asks
        // for confirmation again.
        if (toast != null) {
            toast.dismiss();
            toast = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void restoreDrawerSelection() {
        // Runs only when the drawer has nothing selected, so a selection made by the user or by a
        // restore is never overwritten.
        if (groupAdapter == null || groupAdapter.selectedPosition != -1) {
            return;
        }

        boolean isGroupContent = mIsGroupContent;
        int contentId = mContentId;

        int position = -1;
        // Group mode maps the category id to its row in categoryGroup; tab mode always uses the
        // first row of pageGroup.
        if (isGroupContent && categoryGroup != null) {
            position = groupAdapter.getGlobalPosition(categoryGroup, SideCategoryGroup.indexOfCategoryId(contentId));
        } else if (!isGroupContent && pageGroup != null) {
            position = groupAdapter.getGlobalPosition(pageGroup, 0);
        }

        if (position == -1) {
            return;
        }

        groupAdapter.setSelectedPosition(position);
        // The content is reopened along with the selection, so the drawer and the content frame
        // match.
        openContent(isGroupContent, contentId, null);
    }

    @Override
    public void onItemClick(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull View view) {
        if (Utils.isDestroyed(this)) {
            return;
        }

        // The drawer closes on every click, before the position is checked.
        mIsDrawerClosed = true;
        if (drawerWrapper != null) {
            drawerWrapper.closeDrawer();
        }

        final int position = viewHolder.getAdapterPosition();
        // -1 is RecyclerView's NO_POSITION, returned when the holder is no longer bound to an
        // adapter row.
        if (position == -1) {
            return;
        }

        GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.getPositionInfo(position);
        if (info == null) {
            return;
        }

        groupAdapter.setSelectedPosition(position);

        // About and the layout entry start other activities instead of changing the content;
        // onResume moves the selection back afterwards.
        if (info.adapter == aboutGroup) {
            startActivity(AboutActivity.createIntent(this));
            return;
        } else if (info.adapter == layoutAdapter) {
            startActivity(KbdPhotoChooserActivity.createIntent());
            return;
        }

        if (info.adapter == categoryGroup) {
            String categoryName = SideCategoryGroup.getLegacyId(info.positionInGroup);
            // The analytics event is sent only for categories that have a legacy id, and only then
            // is categorySelected set.
            if (categoryName != null) {
                categorySelected = true;
                AnalyticsEvent.categorySelected(this, categoryName, AnalyticsEvent.CategorySelectedFrom.DRAWER);
            }

            CategoryModel model = SideCategoryGroup.getCategory(info.positionInGroup);
            if (model != null) {
                // The model id is narrowed to int, and that value is used as both the content id
                // and the list arguments.
                int id = (int) model.id;
                openContent(true, id, ContentListFragment.newCategoryArguments(id, model));
            }
        } else if (mIsGroupContent) {
            AnalyticsEvent.categorySelectedByName(this, "Home", AnalyticsEvent.CategorySelectedFrom.DRAWER.toString());
            showDefaultPage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // In tab mode the tab shown right now is stored, so recreation reopens the same tab; the
        // current id is passed in as the fallback.
        if (!mIsGroupContent) {
            Fragment content = getSupportFragmentManager().findFragmentByTag("MainPage");
            if (content instanceof MainTabsFragment) {
                mContentId = ((MainTabsFragment) content).getCurrentTabId(mContentId);
            }
        }

        super.onSaveInstanceState(outState);

        // Makes sure the fetcher exists before the prerotate_time stamp that onCreate compares
        // against is written.
        AdCellFetcher.getOrCreateInstance(this);
        AdCellFetcher.putPrerotateTime(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state refreshes expired ad cells, but only while ads are
        // enabled.
        if (Utils.isAdsEnabled(this)) {
            AdCellFetcher.getOrCreateInstance(this).refreshExpired();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While loading, the banner phase is reset. Otherwise a background check decides between
        // launching the banner and running the deferred work, and if loading has started again by
        // the time the check finishes, it resets the phase instead.
        if (loading) {
            unlockDrawer();
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPostExecute(Boolean shouldShow) {
                    if (Utils.isDestroyed(MainActivity.this)) return;

                    if (shouldShow != null && shouldShow) {
                        showGdprCheck();
                        WebBannerActivity.launchOnLaunchBanner(MainActivity.this);
                    } else if (!loading) {
                        showGdprCheck();
                        runIfStopped(pendingRunnable);
                    } else {
                        unlockDrawer();
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    if (Utils.isDestroyed(MainActivity.this)) return null;
                    return WebBannerActivity.shouldShowOnLaunchBanner(MainActivity.this);
                }
            }.executeOnExecutor(Utils.SERIAL_EXECUTOR);
        }
        mIsDrawerClosed = false;
    }

    /**
     * The drawer row is selected only once categories are loaded. The category opens either way,
     * with the given arguments.
     */
    public final void selectContent(int contentId, Bundle arguments) {
        if (categoryGroup != null && SideCategoryGroup.hasCategories()) {
            int index = SideCategoryGroup.indexOfCategoryId(contentId);
            int selected = groupAdapter.getGlobalPosition(categoryGroup, index);
            if (selected != -1) {
                groupAdapter.setSelectedPosition(selected);
            }
        }
        openContent(true, contentId, arguments);
    }

    public final void showDefaultPage() {
        openContent(false, Settings.getDefaultTab(getApplicationContext()), null);
    }

    @Override
    public final void setAppBarExpanded(boolean expanded, boolean animate) {
        // Keeps mIsToolbarExpanded in step with each expand or collapse made through this
        // activity.
        super.setAppBarExpanded(expanded, animate);
        mIsToolbarExpanded = expanded;
    }

    /**
     * Ignored in group mode, where mContentId holds a category id and not a tab id.
     */
    public final void setContentId(int contentId) {
        if (!mIsGroupContent) {
            mContentId = contentId;
            if (!loading) {
                applyContentMode(mIsGroupContent);
            }
        }
    }

    @Override
    public final Intent getMainActivityIntent() {
        return null;
    }

    protected final int getTitleResId() {
        return -1;
    }

    /**
     * Records the new mode, then reuses, pushes or replaces the fragment tagged MainPage. Search
     * is closed at the end.
     */
    private void openContent(boolean isGroup, int contentId, Bundle arguments) {
        if (Utils.isDestroyed(this)) return;

        if (isGroup) {
            ErrorHandler.hideSnackbars();
            super.setHelpIconVisible(false);
        }

        // Set before refreshHeader because the header and menu read these two fields.
        this.mIsGroupContent = isGroup;
        this.mContentId = contentId;
        refreshHeader();
        if (!loading) {
            applyContentMode(isGroup);
        }

        FragmentManager fm = getSupportFragmentManager();

        boolean isAdd = false;
        boolean isCategoryOpen = !isGroup;
        Fragment content = fm.findFragmentByTag("MainPage");

        if (content != null) {
            // With the tabbed page in place, a tab request just switches its tab. A category
            // request is pushed onto the back stack, so back returns to the tabs.
            if (content instanceof MainTabsFragment) {
                if (isCategoryOpen) {
                    ((MainTabsFragment) content).setTargetTabId(contentId);
                    return;
                }
                isAdd = true;
            } else {
                if (!isGroup) {
                    // A category list is showing and tabs were asked for, so every back stack
                    // entry is popped before the replace below.
                    int backStackCount = fm.getBackStackEntryCount();
                    while (backStackCount-- > 0) {
                        fm.popBackStack();
                    }
                } else if (content instanceof ContentListFragment) {
                    int categoryId = ((ContentListFragment) content).getCategoryId();
                    // The category already shown is asked for again, so nothing is redone.
                    if (categoryId == -1 || categoryId != contentId) {
                        isAdd = false;
                    } else {
                        return;
                    }
                }
            }
        }

        FragmentTransaction fTrans = fm.beginTransaction();

        if (isAdd) fTrans.addToBackStack(null);
        ToolbarFragment fragment;

        if (isCategoryOpen) {
            MainTabsFragment mainTabsFragment = MainTabsFragment.newInstance();
            mainTabsFragment.setTargetTabId(contentId);
            fragment = mainTabsFragment;
        } else {
            fragment = new ContentListFragment();

            // Callers without arguments get ones built from getCategoryModel for the id.
            if (arguments == null) {
                CategoryModel model = getCategoryModel(contentId);
                arguments = ContentListFragment.newCategoryArguments(contentId, model);
            }
            fragment.setArguments(arguments);
        }

        fTrans.replace(R.id.content_frame, fragment, "MainPage");
        fTrans.commitAllowingStateLoss();

        setSearchVisible(false, false);
    }

    /**
     * The bottom navigation is hidden while the keyboard is open, and in category mode.
     */
    public final void setKeyboardOpen(boolean isOpen) {
        setBottomNavContainerVisible(!isOpen && !mIsGroupContent);
    }

    /**
     * Toolbar actions hidden by setToolbarActionsVisible(false), shown again by
     * setToolbarActionsVisible(true).
     */
    private final ArrayList<MenuItem> hiddenToolbarActions = new ArrayList<>();

    /**
     * Hides the visible toolbar actions, or shows again the ones hidden that way.
     */
    public final void setToolbarActionsVisible(boolean visible) {
        if (visible) {
            for (MenuItem item : hiddenToolbarActions) {
                item.setVisible(true);
            }
            hiddenToolbarActions.clear();
            return;
        }
        final Menu menu = getToolbarMenu();
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                item.setVisible(false);
                hiddenToolbarActions.add(item);
            }
        }
    }

    public final void updateBottomNavVisibility(boolean isLoading) {
        // The bottom bar stays hidden in group mode and while loading.
        if (mIsGroupContent || isLoading) {
            setBottomNavContainerVisible(false);
        } else {
            setBottomNavContainerVisible(true);
        }
    }

    private void setBottomNavContainerVisible(boolean visible) {
        if (bottomNavigationContainer != null) {
            // A bar with a single item stays hidden even when asked to show.
            visible = visible && !bottomNavigation.hasSingleItem();
            bottomNavigationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Group mode drops the tab theme, hides the bottom bar and keeps the toolbar visible without
     * scrolling. In tab mode the WhatsApp sticker tab hides the toolbar, and the similar,
     * hackathon and feelslike tabs stop it scrolling. For example, the similar tab gives
     * isForceVisible true and isScrollable false, so setToolbarScrollable(false, true) is called.
     */
    private void applyContentMode(boolean isGroup) {
        if (isGroup) {
            applyTabTheme(null);
        }

        setBottomNavContainerVisible(!isGroup);

        boolean isContentOpen = !isGroup;
        // show toolbar
        boolean isForceVisible = !isContentOpen || (mContentId != Tab.WHATSAPP_STICKER_TAB_ID);
        // scroll toolbar
        boolean isScrollable = isContentOpen && mContentId != Tab.SIMILAR_TAB_ID && mContentId != Tab.HACKATHON_TAB_ID
                && mContentId != Tab.FEELSLIKE_TAB_ID;

        if (isContentOpen) {
            animateNavIcon(true);
        } else {
            animateNavIcon(false);
        }

        super.setToolbarScrollable(isForceVisible && isScrollable, isForceVisible);

        if (isForceVisible) {
            // An open tab with a collapsed app bar shows the toolbar but leaves the bar collapsed,
            // so the last scroll position is kept.
            if (isContentOpen && !mIsToolbarExpanded) {
                super.showToolbar();
                super.setAppBarExpanded(false, false);
            } else {
                showOverlay();
            }
            getSupportFragmentManager().findFragmentByTag("MainPage");
        } else {
            hideOverlay();
        }
    }

    private void showOverlay() {
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void refreshHeader() {
        super.refreshHeader();
        // Only in tab mode: the profile tab counts as the feed root and the composition tab as the
        // tags page.
        boolean isFeedRoot = !mIsGroupContent && mContentId == Tab.PROFILE_TAB_ID;
        boolean isTagsPage = !mIsGroupContent && mContentId == Tab.COMPOSITION_TAB_ID;
        updateMenuVisibility(isFeedRoot, isTagsPage);
    }

    /**
     * Buy shows outside the profile tab when buying is possible. Share, the more item and log out
     * need a signed-in user on the profile tab; more shows for Facebook sign-ins and log out for
     * all others. Search needs the tags tab and the tags setting. Each item is changed only when
     * its visibility differs.
     */
    public final void updateMenuVisibility(boolean isFeedRoot, boolean isTags) {
        boolean canBuy = Utils.isBuyAvailable(this);
        boolean signedInMode = isFeedRoot && UserToken.hasToken(this);

        // The profile header shows only for a signed-in user on the profile tab and when
        // isShowNewProfile allows it.
        updateProfileHeader(signedInMode && isShowNewProfile());

        updateAd(canBuy);

        final Menu menu = getToolbarMenu();
        if (menu != null && menu.size() > 0) {
            boolean showBuy = !isFeedRoot && canBuy;
            boolean showSearch = isTags && Settings.isShowTagsInFeeds(this);
            boolean isFbLoggedIn = SocialProvider.Facebook.equals(UserToken.getSocialProvider(this));
            boolean showMore = signedInMode && isFbLoggedIn;
            boolean showLogOut = signedInMode && !isFbLoggedIn;

            MenuItem menuItem = menu.findItem(R.id.buy);
            if (menuItem != null && menuItem.isVisible() != showBuy) {
                menuItem.setVisible(showBuy);
            }

            menuItem = menu.findItem(R.id.menu_share);
            if (menuItem != null && menuItem.isVisible() != signedInMode) {
                menuItem.setVisible(signedInMode);
            }

            menuItem = menu.findItem(R.id.more);
            if (menuItem != null && menuItem.isVisible() != showMore) {
                menuItem.setVisible(showMore);
            }

            menuItem = menu.findItem(R.id.log_out);
            if (menuItem != null && menuItem.isVisible() != showLogOut) {
                menuItem.setVisible(showLogOut);
            }

            menuItem = menu.findItem(R.id.search);
            if (menuItem != null && menuItem.isVisible() != showSearch) {
                menuItem.setVisible(showSearch);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final boolean onMenuItemClick(MenuItem item) {
        if (Utils.isDestroyed(this)) {
            return false;
        }
        // A listener set through setOnMenuItemClickListener gets the first chance, and the
        // built-in handling runs only when it does not consume the click.
        if (menuItemClickListener != null) {
            if (menuItemClickListener.onMenuItemClick(item)) {
                return true;
            }
        }
        switch (item.getItemId()) {
            case R.id.buy:
                openProBanner("navbarbut");
                return true;

            case R.id.fb_friends:
                startActivity(FbFriendsActivity.newIntent(this));
                return true;

            case R.id.log_out:
            case R.id.submenu_log_out: {
                // Logging out refreshes the header right away, which hides the signed-in menu
                // items.
                RestClient.logout(getApplicationContext());
                refreshHeader();
                return true;
            }

            case R.id.search: {
                AnalyticsEvent.searchClicked(this);
                setSearchVisible(true, true);
                return true;
            }

            case R.id.menu_share: {
                String url = Profile.getShareUrl(getApplicationContext());
                // With no share URL the click is left unhandled.
                if (Utils.isEmpty(url)) {
                    return false;
                }
                ShareBottomSheetDialogFragment.showForLink(getSupportFragmentManager(), url);
                return true;
            }
        }

        return false;
    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener;

    @Override
    public final void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public final void updateAd(boolean show) {
        // Settings can turn off the smart banner separately for group mode and tab mode, whatever
        // the caller asks for.
        super.updateAd(show && !Settings.isHideSmartBanner(getApplicationContext(), mIsGroupContent));
    }

    /**
     * Set through the override below. The back listener that onCreate registers through super asks
     * this one first.
     */
    public BaseActivity.OnBackPressedListener backPressedListener;

    @Override
    public final void setOnBackPressedListener(BaseActivity.OnBackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    @Override
    public final BaseActivity.OnBackPressedListener getOnBackPressedListener() {
        return backPressedListener;
    }

    public final FeedFragment.FeedType getFeedType() {
        return mFeedType;
    }

    /**
     * Runs the work now if the banner phase is over; otherwise it is stored, replacing any earlier
     * one, until stopWebBanner or onStart runs it.
     */
    public final void runWhenReady(Runnable runnable) {
        if (!runIfStopped(runnable)) {
            pendingRunnable = runnable;
        }
    }
}
