/*
 * A base activity that builds a shared screen frame and manages its loading, ad and snackbar
 * state. The frame has an optional side drawer made of header, page, category and about groups, a
 * custom toolbar with its own title view and navigation button, and an optional smart-banner ad.
 * onCreate sets these up in order: the drawer or plain layout, the base content, the toolbar, the
 * ad, and then a cursor loader that fills the category group. onStart can start a config sync that
 * turns loading on; a ConfigLoadingEndEvent or a timeout turns it off again, after a minimum
 * display time. Event-bus handlers show snackbars and refresh the drawer header, and the lifecycle
 * methods pause, resume and destroy the ad and re-post a snackbar that was seen only briefly.
 */
package com.norvenia.photolab.activities;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.aiportraits.R;
import com.norvenia.kbd.activities.KbdPhotoChooserActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.SideAboutGroup;
import com.norvenia.photolab.adapters.groups.SideCategoryGroup;
import com.norvenia.photolab.adapters.groups.SideHeaderGroup;
import com.norvenia.photolab.adapters.groups.SidePageGroup;
import com.norvenia.photolab.controls.DrawerWrapper;
import com.norvenia.photolab.controls.ScrimInsetsFrameLayout;
import com.norvenia.photolab.controls.recycler.LinearDividerDecoration;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.fragments.UserFeedFragment;
import com.norvenia.photolab.wastickers.fragments.WAStickersTabFragment;
import com.norvenia.photolab.loaders.GroupsCursorLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.events.ShowSnackbarEvent;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ToolbarActivity extends BaseActivity
        implements OnItemClickListener, ToastUtils.SnackbarParentViewProvider {

    /**
     * Passed to ErrorLocalization.showError when parsing the category cursor throws.
     */
    static final String TAG2 = Utils.getTag(ToolbarActivity.class);
    /**
     * Mirrors the last state given to updateLoadingViews.
     */
    public boolean loading;
    /**
     * Stays null unless onCreate found an admob_smart parent, the activity was unlocked and a
     * non-empty unit id was configured.
     */
    PublisherAdView adView;
    /**
     * Set in onAdLoaded only while the view is still visible, and cleared by updateAd and
     * destroyAd; a failed load destroys the view only if this is false.
     */
    boolean adShown;
    /**
     * Set to 0 in onResume; wasResumedRecently compares SystemClock.elapsedRealtime against it
     * with a 5000 ms window.
     */
    long resumeTime;
    protected Toolbar toolbar;
    TextView titleView;
    protected DrawerWrapper drawerWrapper;
    protected SideHeaderGroup headerGroup;
    protected SidePageGroup pageGroup;
    protected SideAboutGroup aboutGroup;
    protected SideCategoryGroup categoryGroup;
    protected LayoutAdapter layoutAdapter;
    protected GroupRecyclerViewAdapter groupAdapter;
    protected RecyclerView drawerRecyclerView;
    protected View drawerLoadingView;
    protected View fullscreenLoadingView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * True only for a fresh creation with no saved state; onStart reads it to decide on a config
     * sync and then clears it, and updateLoadingViews uses it to set loadingShown.
     */
    private boolean firstStart;
    /**
     * Stays null until setStatusBarColor runs on Lollipop or later with a drawer present.
     */
    private Integer statusBarColor;
    private ProgressBar progressBar;
    private ImageButton navButton;
    /**
     * Kept so that a new navigation icon animation can cancel one that is still running.
     */
    private ValueAnimator arrowAnimator;
    /**
     * Glide target that puts the loaded userpic in the title's left compound drawable; null when
     * the toolbar has no title view.
     */
    private CustomViewTarget<TextView, Bitmap> titleTarget;
    /**
     * Cached on the first isShowNewProfile call; null means the setting has not been read yet.
     */
    private Boolean showNewProfile;
    /**
     * Raw title from the intent extra or the saved state; setupToolbar localizes it before
     * display.
     */
    private String title;
    /**
     * Uptime in ms at which loading was turned on, or 0 while loading is off; it enforces the
     * minimum display time.
     */
    private long loadingStartTime;
    /**
     * Created lazily on the main looper by the first setLoadingState call.
     */
    private Handler handler;
    /**
     * Ends the loading state. It is posted either as the 22000 ms timeout or as the deferred end
     * of the 2000 ms minimum display time.
     */
    private Runnable loadingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.isFinishedOrDestroyed(ToolbarActivity.this)) {
                return;
            }

            setLoadingState(false);
        }
    };
    /**
     * True only when loading was turned on during the first start; hiding the loading views in
     * that case triggers onContentHidden.
     */
    private boolean loadingShown;
    /**
     * The last snackbar event shown, kept until onStop so it can be re-posted.
     */
    private ShowSnackbarEvent pendingSnackbar;
    /**
     * Uptime in ms at which pendingSnackbar was shown.
     */
    private long snackbarShownTime;
    /**
     * How long the snackbar had been visible when onPause ran; Long.MAX_VALUE means no pause has
     * happened since it was shown.
     */
    private long snackbarElapsed = Long.MAX_VALUE;

    /**
     * Hook for a layout inflated into base_content_parent; subclasses can return 0 or less to skip
     * that inflation.
     */
    protected int getBaseContentLayoutRes() {
        return R.layout.activity_base_content;
    }

    /**
     * Returns null so that subclasses work through the custom toolbar and never through the
     * platform action bar.
     */
    @Override
    @Deprecated
    public final ActionBar getSupportActionBar() {
        return null;
    }

    /**
     * Default toolbar setup: the localized title with no translation, and a back icon whose click
     * calls goBack. onCreate calls it only when a toolbar view exists.
     */
    protected void setupToolbar() {
        setTitleText(LocalizedString.getLocalized(this, title), 0);
        setNavigationIcon(R.drawable.ic_back);
    }

    /**
     * resId must be a color resource; the call does nothing if the layout has no content_frame.
     */
    protected final void setContentBackground(int resId) {
        final View content =  findViewById(R.id.content_frame);
        if (content != null) {
            content.setBackgroundColor(ContextCompat.getColor(this, resId));
        }
    }

    /**
     * The color is stored and applied only on Lollipop or later with a drawer present; otherwise
     * the call is ignored and getStatusBarColor keeps returning its previous value.
     */
    @Override
    public final void setStatusBarColor(int color) {
        if (Utils.hasLollipop() && drawerWrapper != null) {
            statusBarColor = color;
            drawerWrapper.drawerLayout.setStatusBarBackgroundColor(statusBarColor);
        }
    }

    @Override
    public final Integer getStatusBarColor() {
        // Returns null below Lollipop, whatever color was passed earlier.
        return Utils.hasLollipop() ? statusBarColor : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window's status bar is made transparent so the color set through this activity's
        // setStatusBarColor is drawn by the drawer layout instead.
        if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Recorded before any setup so that onStart and updateLoadingViews can tell a fresh
        // creation from a recreation.
        firstStart = savedInstanceState == null;

        // The side-panel layout is set first. If DrawerWrapper cannot be built from the window,
        // the container layout replaces it as the whole content view and every drawer field stays
        // null.
        int layoutRes = getContainerLayoutRes();
        setContentView(R.layout.activity_side_panel);
        drawerWrapper = DrawerWrapper.fromWindow(getWindow());

        if (drawerWrapper == null) {
            setContentView(layoutRes);
        } else {
            // The container layout goes into the drawer's content area, and the navigation list is
            // then built beside it.
            drawerWrapper.inflate(this, layoutRes);
            final ScrimInsetsFrameLayout naviContainer = findViewById(R.id.drawer_navi_container);
            drawerLoadingView = findViewById(R.id.drawer_loading);
            drawerRecyclerView = findViewById(android.R.id.list);
            drawerRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            // The order in which groups are added sets their global positions: header, page,
            // category, about. The divider decoration below depends on where the page group sits.
            final ArrayList<GroupAdapter> groups = new ArrayList<>(4);
            headerGroup = new SideHeaderGroup(this);
            // A header click is handled by this listener and not by onItemClick; it opens the
            // profile and then closes the drawer.
            headerGroup.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isFinishedOrDestroyed(ToolbarActivity.this)) {
                        return;
                    }

                    AnalyticsEvent.profileOpened(ToolbarActivity.this, true, 0, "sidebar", null);

                    Intent intent = UserProfileActivity.createMainIntent(ToolbarActivity.this);
                    startActivity(intent);

                    drawerWrapper.closeDrawer();
                }
            });

            groups.add(headerGroup);

            // Uses the application context, so the refresh request does not keep a reference to
            // this activity.
            UserFeedFragment.refreshSelfUser(getApplicationContext());

            pageGroup = new SidePageGroup(this);
            groups.add(pageGroup);

            categoryGroup = new SideCategoryGroup(this);
            groups.add(categoryGroup);

            aboutGroup = new SideAboutGroup(this);
            groups.add(aboutGroup);

            groupAdapter = new GroupRecyclerViewAdapter(groups);
            groupAdapter.setOnItemClickListener(this);
            drawerRecyclerView.setAdapter(groupAdapter);
            // Forwards the top system inset to the header group whenever the navigation
            // container's insets change; null insets are ignored.
            naviContainer.setInsetChangeListener(new ScrimInsetsFrameLayout.InsetChangeListener() {
                @Override
                public final void onInsetsChanged(Rect insets) {
                    if (Utils.isFinishedOrDestroyed(ToolbarActivity.this) || insets == null) {
                        return;
                    }

                    int topInset = insets.top;
                    headerGroup.setTopInset(topInset);
                }
            });

            final Drawable divider = ContextCompat.getDrawable(this, R.drawable.side_divider);
            drawerRecyclerView.addItemDecoration(new LinearDividerDecoration(RecyclerView.VERTICAL, divider) {
                // Computed once, when the decoration is created: the page group's first global
                // position plus one. For example, if the header takes position 0 and the page
                // group starts at 1, dividers are drawn only for position 2 and for the last item.
                int separatorIndex = groupAdapter.getGlobalPosition(pageGroup, 0) + 1;

                @Override
                public final void drawDivider(Canvas canvas, Drawable divider, int position) {
                    // The last position is read on every draw, so it follows changes in the
                    // category count; separatorIndex does not.
                    if (position == separatorIndex || position == (groupAdapter.getItemCount() - 1)) {
                        super.drawDivider(canvas, divider, position);
                    }
                }
            });

            // Every change reported by the drawer wrapper is routed to onDrawerOpened, which logs
            // analytics.
            drawerWrapper.setupWithNavi(naviContainer, new DrawerWrapper.DrawerListener() {
                @Override
                public final void onDrawerChanged() {
                    onDrawerOpened();
                }
            });
        }

        // Runs for both the drawer and the plain layout, provided the resulting layout contains a
        // base_content_parent ViewGroup.
        int baseContentLayoutRes = getBaseContentLayoutRes();
        if (baseContentLayoutRes > 0) {
            View baseContentParent = findViewById(R.id.base_content_parent);
            if (baseContentParent instanceof ViewGroup) {
                getLayoutInflater().inflate(baseContentLayoutRes, (ViewGroup) baseContentParent, true);
            }
        }

        fullscreenLoadingView = findViewById(R.id.fullscreen_loading);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The Toolbar's built-in icon, title, subtitle and logo are cleared because the title
            // and navigation button are custom child views, found next.
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);
            navButton = toolbar.findViewById(android.R.id.button1);
            titleView = toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // Every callback returns early once the activity is finished or destroyed, so a
                // late Glide result does not touch a dead view.
                titleTarget = new CustomViewTarget<TextView, Bitmap>(titleView) {
                    @Override
                    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (Utils.isFinishedOrDestroyed(ToolbarActivity.this)) return;
                        setTitleDrawable(new BitmapDrawable(getResources(), resource));
                    }

                    @Override
                    public final void onLoadFailed(Drawable errorDrawable) {
                        if (Utils.isFinishedOrDestroyed(ToolbarActivity.this)) return;
                        setTitleDrawable(errorDrawable);
                    }

                    @Override
                    protected final void onResourceCleared(Drawable placeholder) {
                        if (Utils.isFinishedOrDestroyed(ToolbarActivity.this)) return;
                        setTitleDrawable(null);
                    }

                    // Sets the left compound drawable of the title, keeping the others
                    private void setTitleDrawable(Drawable drawable) {
                        // Compound drawables are ordered left, top, right, bottom; only the left
                        // slot changes here, which leaves the help icon in the right slot alone.
                        Drawable[] drawables = titleView.getCompoundDrawables();
                        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2],
                                drawables[3]);
                    }
                };
            }
            progressBar = toolbar.findViewById(R.id.toolbar_progress_bar);

            // The saved title is used only if the saved state contains the key.
            // onSaveInstanceState stores the title only when it is non-empty, so otherwise the
            // intent extra is read again.
            title = savedInstanceState == null || !savedInstanceState.containsKey(Intent.EXTRA_TITLE)
                    ? getIntent().getStringExtra(Intent.EXTRA_TITLE)
                    : savedInstanceState.getString(Intent.EXTRA_TITLE);
            setupToolbar();
        }

        // The ad view is created hidden (GONE); nothing is loaded until updateAd(true) is called.
        if (Utils.ensureUnlocked(this)) {
            ViewGroup admobSmartParent = findViewById(R.id.admob_smart);
            if (admobSmartParent != null) {
                String admobSmartId = getAdMobSmartId();
                if (!Utils.isEmpty(admobSmartId)) {
                    adView = new PublisherAdView(this);
                    adView.setVisibility(View.GONE);
                    adView.setAdSizes(AdSize.SMART_BANNER);
                    adView.setAdUnitId(admobSmartId);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            AnalyticsEvent.adOpened(ToolbarActivity.this, getAdUnitId(), null);
                        }

                        @Override
                        public void onAdLoaded() {
                            if (Utils.isFinishedOrDestroyed(ToolbarActivity.this)) {
                                return;
                            }

                            // destroyAd hides the view, so a load that arrives after the ad was
                            // hidden does not count as shown.
                            adShown = adView != null && adView.getVisibility() == View.VISIBLE;
                            if (adShown) {
                                AnalyticsEvent.adLoadResult(ToolbarActivity.this, getAdUnitId(), 1, "", null);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            if (Utils.isFinishedOrDestroyed(ToolbarActivity.this) || adView == null) {
                                return;
                            }

                            // After an ad has been shown, a later failure keeps the view; only a
                            // view that never showed an ad is torn down.
                            if (!adShown) {
                                destroyAd();
                            }

                            AnalyticsEvent.adLoadResult(ToolbarActivity.this, getAdUnitId(), 0, Integer.toString(errorCode), String.valueOf(errorCode));
                        }

                        private String getAdUnitId() {
                            return adView == null ? "" : adView.getAdUnitId();
                        }
                    });

                    // Wrap-content size centered horizontally; the admob_smart parent is expected
                    // to accept RelativeLayout parameters.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    admobSmartParent.addView(adView, layoutParams);
                }
            }
        }

        if(categoryGroup != null) {
            // The loader runs only when the drawer exists, because categoryGroup is null
            // otherwise. Id 99000 must match the check in onLoadFinished.
            LoaderManager.getInstance(this).initLoader(99000, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new GroupsCursorLoader(ToolbarActivity.this);
                }

                @Override
                public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    if (Utils.isFinishedOrDestroyed(ToolbarActivity.this) || loader == null || loader.getId() != 99000) {
                        return;
                    }

                    if (data != null && !data.isClosed() && categoryGroup != null) {
                        try {
                            if (data.moveToFirst()) {
                                CategoryModel[] categories = DbHelper.parseCategories(data);

                                // The selected category is remembered by id before the list is
                                // replaced and then reselected at its new position. For example,
                                // if id 7 was selected and now sits at index 5 of the group, the
                                // global position of index 5 becomes selected.
                                int selectedCategoryId = -1;
                                GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.getPositionInfo(groupAdapter.selectedPosition);
                                if (info != null && info.adapter == categoryGroup) {
                                    selectedCategoryId = SideCategoryGroup.getCategoryId(info.positionInGroup);
                                }

                                categoryGroup.setCategories(categories);

                                if (selectedCategoryId != -1) {
                                    int selectedPosition = groupAdapter.getGlobalPosition(categoryGroup, SideCategoryGroup.indexOfCategoryId(selectedCategoryId));
                                    // A result of -1 leaves the selection as it is.
                                    if (selectedPosition != -1) {
                                        groupAdapter.setSelectedPosition(selectedPosition);
                                    }
                                }

                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ErrorLocalization.showError(ToolbarActivity.this, TAG2, e);
                        }
                    }
                }

                @Override
                public final void onLoaderReset(Loader<Cursor> loader) {
                }
            });
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Ad setup runs after onCreate has finished building the views.
        AdHelper.initAds(this);
    }

    @Override
    public void setTitle(int titleId) {
        // Both setTitle overloads write to the custom title view and skip the platform title.
        setTitleRes(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title, 0);
    }

    public final void setTitleRes(int titleId) {
        setTitleText(getString(titleId), 0);
    }

    /**
     * A null or empty title hides the view. progress is applied as a vertical translation in
     * pixels, and 0 resets it.
     */
    public final void setTitleText(CharSequence title, int progress) {
        if (titleView != null) {
            titleView.setText(title);
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            if (titleView.getVisibility() != visibility) {
                titleView.setVisibility(visibility);
            }
            titleView.setTranslationY(progress);
        }
    }

    public final void clearTitleImage() {
        if (titleView != null) {
            // The pending Glide request on the view is cancelled first, so a late result cannot
            // put the image back after the left drawable is cleared.
            Glide.with(this).clear(titleView);
            Drawable[] drawables = titleView.getCompoundDrawables();
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, drawables[1], drawables[2], drawables[3]);
        }
    }

    public final void loadUserpic(String userpicUrl) {
        if (titleView == null) return;
        final Resources res = getResources();
        // The image is requested at a square size from toolbar_userpic_size, center-cropped, then
        // made circular. The placeholder and error image reach the title through titleTarget.
        final int size = res.getDimensionPixelSize(R.dimen.toolbar_userpic_size);
        Glide.with(this)
                .asBitmap()
                .load(Utils.parseUri(userpicUrl))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default_small)
                .error(R.drawable.userpic_default_small)
                .override(size, size)
                .into(titleTarget);
    }

    public final int getToolbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    /**
     * Precondition: the toolbar has a toolbar_progress_bar view, because progressBar is used
     * without a null check.
     */
    public final void setProgressVisible(boolean progress) {
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        // A task root has nothing beneath it, so navigating up from it always rebuilds the task.
        return isTaskRoot() || super.shouldUpRecreateTask(targetIntent);
    }

    public final void setNavigationIcon(int resId) {
        // The back click goes through goBack and handleBackPress(true), so an open drawer is
        // closed before any navigation.
        setNavigationIconWithListener(resId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    public final void setNavigationIconWithListener(int resId, View.OnClickListener listener) {
        if (navButton != null) {
            navButton.setImageResource(resId);
            navButton.setOnClickListener(listener);
            // The visibility is written only when it changes, to avoid a needless layout pass.
            if (navButton.getVisibility() != View.VISIBLE) {
                navButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setHelpIconVisible(boolean visible) {
        if (titleView == null) return;

        // The help icon uses the right compound slot (index 2), and the other slots are kept.
        Drawable[] drawables = titleView.getCompoundDrawables();
        if (!visible) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
            return;
        }

        // A ScaleDrawable draws at full size at level 10000 and smaller as the level drops, so the
        // animation from 10000 to 5000 shrinks the icon with a bounce.
        ScaleDrawable helpIcon = (ScaleDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_help_scaled, null);
        helpIcon.setLevel(10000);

        // The icon animates only when it is newly added and the device is on Lollipop or later;
        // replacing an icon that is already shown does not animate.
        boolean animate = drawables[2] == null && Utils.hasLollipop();
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], helpIcon, drawables[3]);

        if (animate) {
            ValueAnimator animator = ValueAnimator.ofInt(10000, 5000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int level = (int) animation.getAnimatedValue();
                    helpIcon.setLevel(level);
                }
            });
            animator.setInterpolator(new CustomBounceInterpolator());
            animator.setStartDelay(200L);
            // The icon waits 200 ms, then animates over 1500 ms.
            animator.setDuration(1500).start();
        }
    }

    public final void setTitleClickListener(View.OnClickListener onClickListener) {
        if (titleView != null) {
            titleView.setOnClickListener(onClickListener);
        }
    }

    public final void setToolbarScrollable(boolean scrollable, Boolean expand) {
        if (toolbar == null) {
            return;
        }

        final ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        if (layoutParams instanceof AppBarLayout.LayoutParams) {
            // Scrollable means scroll, enter-always and snap; 0 pins the toolbar.
            final int flags = scrollable ?
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP :
                    0;
            ((AppBarLayout.LayoutParams) layoutParams).setScrollFlags(flags);
            // The params are reassigned so that the flag change takes effect.
            toolbar.setLayoutParams(layoutParams);

            // The expand value is applied only when it equals the laid-out state. TRUE after
            // layout expands; FALSE before layout collapses; both act without animation, and every
            // other case is ignored.
            if (expand != null && expand == ViewCompat.isLaidOut(toolbar)) {
                setAppBarExpanded(expand, false);
            }
        }
    }

    public void setAppBarExpanded(boolean expand, boolean animate) {
        if (toolbar == null) return;
        // Acts only when the toolbar's direct parent is an AppBarLayout.
        if (toolbar.getParent() instanceof AppBarLayout) {
            ((AppBarLayout) toolbar.getParent()).setExpanded(expand, animate);
        }
    }

    /**
     * Subclasses can override this to react to drawer changes; the base version only logs
     * analytics.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDrawerOpened() {
        if (Utils.isFinishedOrDestroyed(this)) {
            return;
        }

        AnalyticsEvent.drawerOpened(this);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, View view) {
        if (Utils.isFinishedOrDestroyed(this)) return;

        // The drawer closes on every item click, even when the position later turns out to be
        // invalid.
        if (drawerWrapper != null) {
            drawerWrapper.closeDrawer();
        }

        final int adapterPosition = vh.getAdapterPosition();
        // The holder may no longer be bound to a position, for example during a data change, and
        // is then ignored.
        if (adapterPosition == RecyclerView.NO_POSITION) return;

        final GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.getPositionInfo(adapterPosition);
        if (info == null) return;
        onGroupItemSelected(info);
    }

    /**
     * About and the layout adapter open a new activity on top of this one. Page and category items
     * restart MainActivity with CLEAR_TOP and then finish this activity. Any other group, such as
     * the header, is ignored.
     */
    public void onGroupItemSelected(GroupRecyclerViewAdapter.PositionInfo info) {
        if (info.adapter == aboutGroup) {
            startActivity(AboutActivity.createIntent(this));
        } else if (info.adapter == layoutAdapter) {
            startActivity(KbdPhotoChooserActivity.createIntent());
        } else {
            Intent intent;
            if (info.adapter == pageGroup) {
                // The page group leads to the default tab stored in Settings.
                intent = MainActivity.createIntentForContent(this, false, Settings.getDefaultTab(getApplicationContext()));
                AnalyticsEvent.categorySelected(this, "Home", AnalyticsEvent.CategorySelectedFrom.DRAWER.toString());
            } else if (info.adapter == categoryGroup) {
                int position = info.positionInGroup;
                // Analytics is logged only when the category has a legacy id, but navigation
                // happens either way.
                String categoryName = SideCategoryGroup.getLegacyId(position);
                if (categoryName != null) {
                    AnalyticsEvent.categorySelectedFrom(this, categoryName, AnalyticsEvent.CategorySelectedFrom.DRAWER);
                }
                intent = MainActivity.createIntentForContent(this, true, SideCategoryGroup.getCategoryId(position));
            } else {
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Turning loading on cancels any pending runnable and arms a 22000 ms timeout. Turning it off
     * before 2000 ms have passed defers the call. For example, started at 10000 and stopped at
     * 10500, the runnable is posted 1500 ms later and calls this again at 12000, when it goes
     * through.
     */
    private void setLoadingState(boolean loadingState) {
        if (handler == null) {
            handler = new Handler(getMainLooper());
        }

        // keep the loading indicator visible for at least 2 seconds
        if (!loadingState && SystemClock.uptimeMillis() - loadingStartTime < 2000) {
            // The deferred call returns before loadingStartTime is cleared, so the later retry
            // still measures from the original start.
            handler.postDelayed(this.loadingTimeoutRunnable, 2000 - (SystemClock.uptimeMillis() - loadingStartTime));
            return;
        }

        handler.removeCallbacks(loadingTimeoutRunnable);
        if (loadingState) {
            handler.postDelayed(loadingTimeoutRunnable, 22000);
        }

        updateLoadingViews(loadingState);

        // Resetting to 0 makes a later "off" call pass the minimum check right away.
        loadingStartTime = loadingState ? SystemClock.uptimeMillis() : 0;
    }

    protected void updateLoadingViews(boolean loadingState) {
        // onContentHidden fires only when a loading display from the first start ends.
        if (loadingShown && !loadingState) {
            onContentHidden();
        }
        loadingShown = firstStart && loadingState;
        loading = loadingState;

        if (drawerLoadingView != null) {
            drawerLoadingView.setVisibility(loadingState ? View.VISIBLE : View.GONE);
        }

        if (fullscreenLoadingView != null) {
            fullscreenLoadingView.setVisibility(loadingState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Subclass hook, called when the first-start loading indicator is hidden.
     */
    protected void onContentHidden() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty title is saved, so an empty one is restored from the intent extra
        // instead.
        if (!Utils.isEmpty(title)) {
            outState.putString(Intent.EXTRA_TITLE, title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTime = 0;

        // Keyboard menu visibility is re-read from Settings on each resume and when config loading
        // ends.
        updateKeyboardMenu();
        if (adView != null) {
            // Ad SDK exceptions are printed and swallowed so that lifecycle calls continue.
            try {
                adView.resume();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (pendingSnackbar != null) {
            // Records how long the snackbar had been visible before the activity left the
            // foreground.
            snackbarElapsed = SystemClock.uptimeMillis() - snackbarShownTime;
        }

        if (adView != null) {
            try {
                adView.pause();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        destroyAd();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Evaluated before super.onStart runs. A sync starts only on the first start or a new
        // analytics session, and loading turns on only if startUpdate reports that it started.
        final boolean first = firstStart || AnalyticsWrapper.getInstance(this).isNewSession();
        super.onStart();

        refreshHeader();

        if (first &&
                SyncConfigService.startUpdate(getApplicationContext(), true, Utils.getTag(getClass()))) {
            setLoadingState(true);
        }
        // Cleared after the check, so later restarts rely on the session test alone.
        firstStart = false;
    }

    @Override
    protected void onProVersionJustBought(boolean checkProcessed, boolean needToFinish, boolean success) {
        super.onProVersionJustBought(checkProcessed, needToFinish, success);
        // The ad is removed after every purchase result; only a failed result recreates the
        // activity.
        updateAd(false);

        if (!success) {
            recreate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // re-post the snackbar if it was visible only briefly before leaving
        if (pendingSnackbar != null) {
            // The smaller of the time visible before the pause and the time since it was shown is
            // used. For example, shown at 5000 and paused at 5600 gives 600, which is under 1000,
            // so the event is posted sticky again for the next subscriber.
            if (Math.min(snackbarElapsed, SystemClock.uptimeMillis() - snackbarShownTime) < 1000) {
                EventBus.getDefault().postSticky(pendingSnackbar);
            }
        }
        // Resetting here means a later onStop does not re-post the same event.
        pendingSnackbar = null;
        snackbarElapsed = 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ShowSnackbarEvent event) {
        // Without a parent view the sticky event is left in place, so another activity can still
        // show it.
        CoordinatorLayout parentView = getSnackbarParentView();
        if (parentView == null) {
            return;
        }

        // The event is removed only once it is actually shown, so it is not shown a second time.
        EventBus.getDefault().removeStickyEvent(ShowSnackbarEvent.class);
        pendingSnackbar = event;

        // Restarts the timing that onPause and onStop use for this snackbar.
        snackbarShownTime = SystemClock.uptimeMillis();
        snackbarElapsed = Long.MAX_VALUE;

        Snackbar snackbar = Snackbar.make(parentView, event.message, event.shortDuration ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        if(Utils.isFinishedOrDestroyed(this)) {
            return;
        }
        updateKeyboardMenu();
        // Still subject to the 2000 ms minimum in setLoadingState.
        setLoadingState(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ProfileChangedEvent event) {
        if(Utils.isFinishedOrDestroyed(this)) {
            return;
        }
        refreshHeader();
    }

    protected void refreshHeader() {
        if (headerGroup != null) {
            // Falls back to a full refresh of the adapter when the group-level notify returns
            // false.
            if (!headerGroup.notifyGroupChanged()) {
                headerGroup.notifyDataSetChanged();
            }
        }
    }

    /**
     * Options menus are disabled; menus are handled through the toolbar's own menu with
     * inflateToolbarMenu and setOnMenuItemClickListener.
     */
    @Override
    @Deprecated
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected final void handleBackPress(boolean backArrow) {
        if (Utils.isFinishedOrDestroyed(this)) {
            return;
        }

        // An open drawer takes the back press: the press is tracked and the drawer closes, and
        // navigation happens on the next press.
        if (drawerWrapper != null && drawerWrapper.isDrawerOpened()) {
            trackBackPressed(backArrow);
            drawerWrapper.closeDrawer();
            return;
        }

        super.handleBackPress(backArrow);
    }

    public Toolbar getToolbar() {
        // Returns null rather than the toolbar field; subclasses use the protected field or
        // getToolbarMenu.
        return null;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    public CoordinatorLayout getSnackbarParentView() {
        return getCoordinatorLayout();
    }

    protected int getContainerLayoutRes() {
        return R.layout.activity_content_container;
    }

    /**
     * Hook for the ad unit id; an empty value makes onCreate skip creating the ad view.
     */
    protected String getAdMobSmartId() {
        return Settings.getAdMobSmartId(getApplicationContext());
    }

    /**
     * false removes the ad. true loads one only when the activity is unlocked, the view exists and
     * it is not already visible; a null request aborts, and any exception tears the view down.
     */
    public void updateAd(boolean showAd) {
        if (!showAd) {
            destroyAd();
            return;
        }

        if (Utils.ensureUnlocked(this) && adView != null) {
            if (adView.getVisibility() != View.VISIBLE) {
                try {
                    PublisherAdRequest request = AdHelper.createPublisherAdRequest(this);
                    if (request == null) {
                        return;
                    }

                    // Reset before the load so that onAdLoaded alone decides whether the ad counts
                    // as shown.
                    adShown = false;
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(request);

                    AnalyticsEvent.adRequested(this, adView.getAdUnitId());
                } catch (Throwable e) {
                    destroyAd();
                }
            }
        }
    }

    /**
     * Acts only on a visible view; the view stays attached and referenced, but hidden.
     */
    private void destroyAd() {
        if ((adView != null) && (adView.getVisibility() == View.VISIBLE)) {
            try {
                adView.destroy();
                adView.setVisibility(View.GONE);
                adShown = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final void showToolbar() {
        if (toolbar != null && toolbar.getVisibility() != View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public final Menu getToolbarMenu() {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    public void inflateToolbarMenu(int menu) {
        if (toolbar != null) {
            // Existing items are cleared first, so inflating again replaces the menu and does not
            // append to it.
            clearToolbarMenu();
            toolbar.inflateMenu(menu);
        }
    }

    public final void clearToolbarMenu() {
        if (toolbar != null) {
            Menu toolbarMenu = toolbar.getMenu();
            if (toolbarMenu != null) {
                toolbarMenu.clear();
            }
        }
    }

    protected final void setMenuCallbacks(MenuPresenter.Callback callback) {
        if (toolbar != null) {
            toolbar.setMenuCallbacks(callback, null);
        }
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    @Override
    @Deprecated
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return null;
    }

    public final void toggleDrawer() {
        if (drawerWrapper != null) {
            drawerWrapper.toggleDrawer();
        }
    }

    public final boolean wasResumedRecently() {
        // True only when less than 5000 ms separate the current elapsedRealtime from resumeTime.
        return SystemClock.elapsedRealtime() - resumeTime < 5000;
    }

    /**
     * Returns null when there is no drawer or when indexOfCategoryId gives -1 for an unknown id.
     */
    public final CategoryModel getCategoryModel(final int categoryId) {
        if (categoryGroup != null) {
            int position = SideCategoryGroup.indexOfCategoryId(categoryId);
            if (position != -1) {
                return SideCategoryGroup.getCategory(position);
            }
        }
        return null;
    }

    protected final void goBack() {
        handleBackPress(true);
    }

    @Override
    public final boolean isFinishedOrDestroyed() {
        return Utils.isFinishedOrDestroyed(this);
    }

    public final boolean isShowNewProfile() {
        // After the first read the cached value is kept, so this instance does not see later
        // changes to the setting.
        if (showNewProfile != null) {
            return showNewProfile;
        }
        showNewProfile = Settings.isShowNewProfile(this);
        return showNewProfile;
    }

    /**
     * The stickers tab handles the back key while it is the selected tab.
     */
    public final void onTabFragmentSelected(WAStickersTabFragment fragment) {
        // While selected, the stickers tab fragment is registered as the back-press listener.
        setOnBackPressedListener(fragment);
    }

    public final void onTabFragmentDeselected(WAStickersTabFragment fragment) {
        // Must pair with onTabFragmentSelected so that a deselected tab stops receiving back
        // presses.
        removeOnBackPressedListener(fragment);
    }

    public static boolean shouldShowNewProfile(Activity activity) {
        // Returns false for any other activity type and for null, because instanceof fails on
        // null.
        return activity instanceof ToolbarActivity && ((ToolbarActivity) activity).isShowNewProfile();
    }

    private void updateKeyboardMenu() {
        // Does nothing while layoutAdapter has not been assigned.
        if (layoutAdapter == null) {
            return;
        }
        layoutAdapter.setVisible(Settings.isShowKeyboardInSideNavigation(this));
    }

    /**
     * Animates the drawer-arrow icon over 300 ms from its current progress to 0 (menu) or 1
     * (arrow). It does nothing when the icon is not a DrawerArrowDrawable or is already at the
     * target.
     */
    protected final void animateNavIcon(boolean showMenu) {
        if (navButton == null) return;

        final Drawable icon = navButton.getDrawable();
        if (icon instanceof DrawerArrowDrawable) {
            if (arrowAnimator != null) {
                arrowAnimator.cancel();
            }
            DrawerArrowDrawable arrowDrawable = (DrawerArrowDrawable) icon;
            float start = arrowDrawable.getProgress();
            float end = showMenu ? 0f : 1f;
            if (start == end) return;
            arrowAnimator = ValueAnimator.ofFloat(start, end);
            arrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    arrowDrawable.setProgress((float) animation.getAnimatedValue());
                }
            });
            arrowAnimator.setDuration(300);
            arrowAnimator.start();
        }
    }

    protected final void setupDrawerToggle() {
        if (navButton != null) {
            // The arrow drawable starts at progress 0, showing the menu icon, tinted with the
            // hamburger color.
            final DrawerArrowDrawable arrowDrawable = new DrawerArrowDrawable(this);
            arrowDrawable.setColor(ResourcesCompat.getColor(getResources(), R.color.toolbar_hamburger_icon_tint, null));
            navButton.setImageDrawable(arrowDrawable);
            navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a full arrow (progress exactly 1) navigates back; any other progress,
                    // including one mid-animation, toggles the drawer.
                    if (arrowDrawable.getProgress() != 1f) {
                        if (drawerWrapper != null) {
                            drawerWrapper.toggleDrawer();
                        }
                    } else {
                        goBack();
                    }
                }
            });
            if (navButton.getVisibility() != View.VISIBLE) {
                navButton.setVisibility(View.VISIBLE);
            }
        }

        if (drawerWrapper != null && drawerWrapper.toggle != null) {
            // If the drawer wrapper has a toggle, its home-as-up indicator is set to the menu
            // icon.
            drawerWrapper.toggle.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

}
