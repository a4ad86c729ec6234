/*
 * Hosts the feed screen: a three-tab ViewPager (BEST, TRENDING, RECENT) with a horizontal tag chip
 * strip and an optional banner above it, plus a create button owned by the host activity. On a
 * fresh view the start tab comes from MainActivity's feed type or the static initialPage; when
 * that is SERVER, a defaultFeed request picks the tab before the pager adapter is attached. Tags
 * arrive from a TagsLoader run through RetrofitLoaderManager and are retried when connectivity
 * returns. Settings, config and connectivity events arrive through EventBus only between onStart
 * and onStop, and a tutorial popup is shown after images load once the tabs are visible.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.loaders.TagsLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.FileExtension;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.norvenia.photolab.client.CompositionAPI.Tag;

public class CompositionFragment extends ToolbarFragment implements TypedContentAdapter.OnImageLoadedCallback,
        MainTabsFragment.OnPageSelectedListener, RetrofitLoader.Callback {

    public static final String TAG = Utils.getTag(CompositionFragment.class);

    /**
     * Loader id shared by startTagsLoader, reloadTags, onError and onStart, so all of them find
     * the same tags loader in the LoaderManager.
     */
    private static final int TAGS_LOADER_ID = 563432;

    private static final Interpolator interpolator = new LinearOutSlowInInterpolator();
    public static final FeedFragment.FeedType DEFAULT_FEED_TYPE = FeedFragment.FeedType.BEST;

    /**
     * Tab to show; Icepick saves and restores it under "mPage". SERVER means the tab still waits
     * on the defaultFeed request, and getCurrentFeedType returns null meanwhile.
     */
    @State
    protected FeedFragment.FeedType mPage = initialPage;

    /**
     * Static, so it outlives instances: it starts as SERVER, and setFeedType or a response that
     * reaches a dead fragment overwrite it, so later instances start on that tab without asking
     * the server.
     */
    static FeedFragment.FeedType initialPage = FeedFragment.FeedType.SERVER;

    CompositionFragment.FeedAdapter feedAdapter;
    ViewPager viewPager;

    RecyclerView tagsList;
    TagChipAdapter tagAdapter;

    private ViewPropertyAnimatorCompat tagsAnimator;
    /**
     * Whether the tag strip is at its shown position; onViewCreated sets it true, and
     * setTagsVisible animates only when the requested state differs.
     */
    boolean tagsShown;
    boolean feedVisible;
    boolean showTagsInFeeds, showKeyboardInFeed;
    private boolean tutorialPending;
    /**
     * Page last told onPageSelected; the pager listener calls onPageDeselected on it when a
     * different page is selected.
     */
    MainTabsFragment.OnPageSelectedListener pageListener;
    private FloatingActionButton createFab;
    private ConnectivityReceiver connectivityReceiver;
    private ImageView banner;
    private ViewPropertyAnimatorCompat bannerAnimator;
    /**
     * Starts false, so the first setBannerVisible(true) still runs an animation to translation 0.
     */
    boolean bannerShown;
    /**
     * Non-null while the tutorial popup is open; showTutorial will not open a second one, and the
     * dismiss listener clears it.
     */
    PopupWindow tutorialPopup;
    /**
     * Makes maybeShowTutorial hand tutorialCheckTask to runWhenReady at most once per instance;
     * nothing in this class sets it back to false.
     */
    private boolean runnablePosted = false;
    private final Runnable tutorialCheckTask = new CompositionFragment$1(this);

    /**
     * Loader result for tags. A non-empty list is copied before the placeholder chip is appended,
     * so the loader's own list is not changed; a list that Utils.isEmpty reports empty is passed
     * as is, so no lone placeholder appears.
     */
    @Override
    public final void onSuccess(Object data) {
        List list = (List) data;
        if (Utils.isDead(this)) return; // the fragment may have already been detached
        if (tagAdapter != null) {
            if (!Utils.isEmpty(list)) {
                list = new ArrayList<>(list);
                list.add(TagChipAdapter.placeholderTag);
            }
            tagAdapter.setTags(list);
        }
    }

    /**
     * Packs a template id and a legacy string id into arguments under "content_id" and
     * "legacy_id".
     */
    public static Bundle createArgs(int templateId, String legacyTemplateId) {
        Bundle args = new Bundle();
        args.putInt("content_id", templateId);
        args.putString("legacy_id", legacyTemplateId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false);
    }

    /**
     * Wires the view in order: resolve mPage, create the pager adapter and listener, start or skip
     * the defaultFeed request, then set up the banner and tag strip.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final Activity activity = getActivity();
        FeedFragment.FeedType initial = null;

        // Only a fresh view resolves the tab: MainActivity's requested feed type wins, else
        // initialPage; with saved state mPage keeps its current value.
        if (savedInstanceState == null) {
            FragmentActivity fa = getActivity();
            if (fa instanceof MainActivity) {
                FeedFragment.FeedType pageIntent = ((MainActivity) fa).getFeedType();
                if (pageIntent != null) {
                    initial = pageIntent;
                }
            }
            if (initial == null) {
                initial = initialPage;
            }
            mPage = initial;
        }

        // The create button lives in the activity layout, not in this fragment's view, which is
        // why onDestroyView hides it again.
        createFab = activity.findViewById(R.id.create_combo_fab);
        if (createFab != null) {
            createFab.setVisibility(Settings.isShowConstructorNewUiFeed(context)
                    ? View.VISIBLE : View.GONE);
            createFab.setOnClickListener(new CompositionFragment$2(this, context));
            TooltipCompat.setTooltipText(createFab, context.getString(R.string.feed_tutorial_create));
        }

        viewPager = view.findViewById(R.id.view_pager);
        feedAdapter = new CompositionFragment.FeedAdapter(this, getChildFragmentManager());

        final TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Gate for analytics logging in the pager listener: 0 on a fresh view, so any selection is
        // logged; after a restore it is now plus 500 ms, e.g. created at uptime 10000, a selection
        // at 10200 is skipped and one at 10600 is logged.
        final long startTime = savedInstanceState != null ? SystemClock.uptimeMillis() + 500 : 0L;

        viewPager.addOnPageChangeListener(new CompositionFragment$3(this, startTime));

        // With SERVER the adapter stays unset until the defaultFeed callback runs, so the pager
        // shows no pages and getCurrentFragment returns null until then.
        if (mPage == FeedFragment.FeedType.SERVER) {
            RestClient.getClient(context).defaultFeed().enqueue(new CompositionFragment$4(this));
        } else {
            // A known tab: attach the pages now and jump to it without smooth scrolling.
            viewPager.setAdapter(feedAdapter);
            selectFeedTab(mPage);
        }

        showKeyboardInFeed = Settings.isShowKeyboardInFeed(getContext());
        showTagsInFeeds = Settings.isShowTagsInFeeds(getContext());
        banner = view.findViewById(R.id.feed_top_banner);
        banner.setOnClickListener(new CompositionFragment$5(this, context));
        loadBanner();
        bannerAnimator = null;
        tagsAnimator = null;
        tagsShown = true;
        tagsList = view.findViewById(R.id.tags_list);
        updateTagsLayout();
        tagsList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));

        tagAdapter = new TagChipAdapter(context, true);
        // tagAdapter is the single group in the embedded adapter; the click listener maps the
        // strip's flat positions back into it through this wrapper.
        final EmbeddedRecyclerViewAdapter adapter = new EmbeddedRecyclerViewAdapter(Collections.singletonList(tagAdapter));
        tagsList.setAdapter(adapter);
        tagAdapter.setOnItemClickListener(new CompositionFragment$6(this, adapter));
    }

    /**
     * The activity-owned create button would otherwise stay visible after this view is gone;
     * dismissing the popup also runs its dismiss listener, which clears tutorialPopup.
     */
    @Override
    public void onDestroyView() {
        if (createFab != null) {
            createFab.setVisibility(View.GONE);
        }
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Always records the type in initialPage for later instances, but changes mPage and the
     * visible tab only while mPage is still SERVER, so a tab already chosen is kept.
     */
    public final void setFeedType(FeedFragment.FeedType feedType) {
        initialPage = feedType;
        if (mPage == FeedFragment.FeedType.SERVER) {
            mPage = feedType;
            selectFeedTab(feedType);
        }
    }

    /**
     * Shows the tag strip and the banner only while feedVisible and their settings are on. The
     * banner is pushed below the tabs, and below the tag strip when that is shown, and its height
     * is width*100/640: on a 1080 px wide screen that is 168 px after integer division.
     */
    public final void updateTagsLayout() {
        if (Utils.isDead(this) || tagsList == null) return;

        tagsList.setVisibility((feedVisible && showTagsInFeeds) ? View.VISIBLE : View.GONE);
        banner.setVisibility((feedVisible && showKeyboardInFeed) ? View.VISIBLE : View.GONE);

        if (feedVisible && showKeyboardInFeed) {
            final Resources resources = getResources();
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
            lp.topMargin = resources.getDimensionPixelOffset(R.dimen.tabs_height) +
                    (showTagsInFeeds ? resources.getDimensionPixelOffset(R.dimen.tags_list_height) : 0);
            lp.height = (resources.getDisplayMetrics().widthPixels * 100 / 640);
            banner.setLayoutParams(lp);
        }
    }

    /**
     * Re-reads both settings and acts only on changes: each change re-lays out, and turning a part
     * on also slides it into view; turning the banner on loads its image as well.
     */
    private void refreshSettings() {
        boolean curShowTagsInFeeds = Settings.isShowTagsInFeeds(getContext());
        boolean curShowKeyboardInFeed = Settings.isShowKeyboardInFeed(getContext());
        if (showTagsInFeeds != curShowTagsInFeeds) {
            showTagsInFeeds = curShowTagsInFeeds;
            updateTagsLayout();
            if (showTagsInFeeds) {
                setTagsVisible(true);
            }
        }
        if (showKeyboardInFeed != curShowKeyboardInFeed) {
            showKeyboardInFeed = curShowKeyboardInFeed;
            updateTagsLayout();
            if (showKeyboardInFeed) {
                setBannerVisible(true);
                loadBanner();
            }
        }
    }

    private void loadBanner() {
        // Nothing is loaded before the banner view exists or while the setting is off;
        // refreshSettings calls this again when the setting turns on.
        if (banner == null || !showKeyboardInFeed) return;
        final Uri uri = Utils.parseUri(Settings.getKeyboardInFeedsBannerUrl(getContext()));
        if (Utils.isEmptyUri(uri)) {
            return;
        }
        // GIFs are decoded as GifDrawable so they animate; other images load as a plain bitmap
        // with no animation or transformation.
        if (FileExtension.isGif(FileExtension.getExtension(uri))) {
            Glide.with(this).as(GifDrawable.class).load(uri).apply(Utils.getGlideRequestOptions()).into(banner);
        } else {
            Glide.with(this).asBitmap().load(uri).dontAnimate().dontTransform().apply(Utils.getGlideRequestOptions()).into(banner);
        }
    }

    /**
     * Moves the pager to the tab for the type without animation and sets the shared
     * AdCellFetcher's current position to the type's adapter id; a type not in the adapter, such
     * as SERVER, selects index 0.
     */
    private void selectFeedTab(FeedFragment.FeedType feedType) {
        if (viewPager != null && feedAdapter != null) {
            int idx = feedAdapter.indexOfType(feedType);
            viewPager.setCurrentItem(idx, false);
            AdCellFetcher.getOrCreateInstance(getContext()).currentPosition = feedType.getAdapterId();
        }
    }

    /**
     * Null while the tab is undecided or before the view exists; otherwise the type at the pager's
     * current index.
     */
    public final FeedFragment.FeedType getCurrentFeedType() {
        if (mPage == FeedFragment.FeedType.SERVER || feedAdapter == null || viewPager == null) {
            return null;
        }
        return feedAdapter.feedTypes[viewPager.getCurrentItem()];
    }

    /**
     * Forwards selection to the current page if it is a FeedFragment and records that page as
     * pageListener, so the pager listener can later deselect it.
     */
    @Override
    public final void onPageSelected() {
        if (Utils.isDead(CompositionFragment.this)) return;
        Fragment f = getCurrentFragment();
        if (f != null && f instanceof FeedFragment) {
            pageListener = (MainTabsFragment.OnPageSelectedListener) f;
            ((FeedFragment) f).onPageSelected();
        }
    }

    @Override
    public final void onPageDeselected() {
        Fragment f = getCurrentFragment();
        if (f != null && f instanceof FeedFragment) {
            ((FeedFragment) f).onPageDeselected();
        }
    }

    /**
     * Finds the pager's child fragment for the current index through Utils.findPagerFragment; null
     * until both the pager and its adapter exist.
     */
    public final Fragment getCurrentFragment() {
        if (viewPager == null || viewPager.getAdapter() == null) return null;
        else {
            long curId = viewPager.getCurrentItem();
            return Utils.findPagerFragment(getChildFragmentManager(), viewPager, curId);
        }
    }

    /**
     * The flag is set before the liveness check, so a deferred tutorialCheckTask still sees that
     * an image has loaded.
     */
    @Override
    public final void onImageLoaded(RecyclerView.ViewHolder holder, long id, boolean placeholder) {
        tutorialPending = true;
        if (Utils.isDead(CompositionFragment.this)) return;
        maybeShowTutorial(getActivity());
    }

    /**
     * Tabs count as shown only in a MainActivity whose isWebBannerStopped returns true.
     */
    private static boolean isTabsShown(Activity activity) {
        return activity instanceof MainActivity && ((MainActivity) activity).isWebBannerStopped();
    }

    /**
     * Shows the tutorial only if tag strips are enabled, FeedStartTutorialLayout.shouldShow allows
     * it and an image has loaded. If the tabs are not shown yet, it defers once through
     * runWhenReady, whose task calls this method again.
     */
    final void maybeShowTutorial(Activity activity) {
        if (Settings.isShowTagsInFeeds(activity) && FeedStartTutorialLayout.shouldShow(activity) && tutorialPending) {
            if (!isTabsShown(activity)) {
                if (!runnablePosted) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).runWhenReady(tutorialCheckTask);
                    }
                    runnablePosted = true;
                }
            } else {
                showTutorial();
            }
        }
    }

    /**
     * A popup left open while the tabs are hidden is dismissed and reopened through runWhenReady
     * once the activity is ready.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tutorialPopup != null) {
            Activity activity = getActivity();
            if (!isTabsShown(activity)) {
                tutorialPopup.dismiss();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).runWhenReady(new CompositionFragment$7(this));
                }
            }
        }
    }

    /**
     * Needs a MainActivity host. Hides the toolbar actions and title and slides the tag strip in
     * before showing the popup over main_content_parent; the dismiss listener undoes the toolbar
     * changes.
     */
    public final void showTutorial() {
        if (null != tutorialPopup) return;
        final MainActivity activity = (MainActivity) getActivity();

        activity.setToolbarActionsVisible(false);
        View title = activity.findViewById(R.id.toolbar_title);
        title.setVisibility(View.INVISIBLE);
        setTagsVisible(true);

        tutorialPopup = FeedStartTutorialLayout.show(
                new FeedStartTutorialLayout(activity,
                        showTagsInFeeds, Settings.isShowConstructorNewUiFeed(activity), true),
                activity.findViewById(R.id.main_content_parent));

        tutorialPopup.setOnDismissListener(new CompositionFragment$8(this, activity, title));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startTagsLoader();
    }

    private void startTagsLoader() {
        RetrofitLoaderManager.initLoader(getLoaderManager(), TAGS_LOADER_ID, this);
    }

    /**
     * Reuses an existing TagsLoader, or starts a fresh one when none exists, e.g. after onError
     * destroyed it.
     */
    private void reloadTags() {
        if (Utils.isDead(this)) return;
        Loader loader = getLoaderManager().getLoader(TAGS_LOADER_ID);
        if (loader instanceof TagsLoader) {
            ((TagsLoader) loader).reload();
        } else {
            startTagsLoader();
        }
    }

    @Override
    public final RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> createLoader() {
        Context context = getContext();
        return new TagsLoader(context, RestClient.getClient(context));
    }

    /**
     * An offline failure registers a connectivity receiver to retry later; the loader is then
     * destroyed, so onStart or reloadTags create a new one instead of reusing the failed one.
     */
    @Override
    public final void onError(Exception e) {
        if (Utils.isDead(this)) return;
        if (!Utils.isOnline(getContext())) {
            registerConnectivityReceiver();
        }
        getLoaderManager().destroyLoader(TAGS_LOADER_ID);
    }

    /**
     * Settings are re-read first because change events posted while stopped were missed, since the
     * bus is unregistered in onStop. A missing tags loader, e.g. after an error, is retried now if
     * online, or else after connectivity returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshSettings();
        EventBus.getDefault().register(this);
        LoaderManager manager = getLoaderManager();
        if (manager != null && manager.getLoader(TAGS_LOADER_ID) == null) {
            if (!Utils.isOnline(getContext())) {
                registerConnectivityReceiver();
            } else {
                reloadTags();
            }
        }
    }

    @Override
    public void onStop() {
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Keeps at most one receiver; registration errors are logged and reported rather than thrown.
     */
    private void registerConnectivityReceiver() {
        if (Utils.isDead(this) || connectivityReceiver != null) return;
        Context context = getContext();
        try {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, context);
            Log.e(TAG, "", e);
        }
    }

    /**
     * The field is cleared only after a successful unregister, so a failed attempt is tried again
     * on the next call.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) return;
        Context context = getContext();
        try {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, context);
            Log.e(TAG, "", e);
        }
    }

    /**
     * On a connectivity change while online, stops listening and reloads tags; offline events
     * leave the receiver in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isDead(this)) return;
        if (Utils.isOnline(getContext())) {
            unregisterConnectivityReceiver();
            reloadTags();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event) {
        if (Utils.isDead(this)) return;
        refreshSettings();
    }

    /**
     * Only a successful config load updates the create button's visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        if (Utils.isDead(this) || !event.success || createFab == null) return;
        createFab.setVisibility(Settings.isShowConstructorNewUiFeed(getContext())
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Slides the strip up by its own height to hide it, e.g. a 48 px strip goes to translationY
     * -48, and back to 0 to show it; repeated calls with the same state do nothing.
     */
    public final void setTagsVisible(boolean show) {
        if (tagsList != null && tagsShown != show) {
            tagsShown = show;
            tagsAnimator = obtainAnimator(tagsAnimator, tagsList);
            tagsAnimator.translationY(show ? 0 : -tagsList.getHeight()).start();
        }
    }

    /**
     * Hides the banner by its own height plus the tag strip's height, since it sits below the
     * strip: a 168 px banner under a 48 px strip moves to -216.
     */
    public final void setBannerVisible(boolean show) {
        if (banner != null && bannerShown != show) {
            bannerShown = show;
            bannerAnimator = obtainAnimator(bannerAnimator, banner);
            bannerAnimator.translationY(show ? 0 : -banner.getHeight() - tagsList.getHeight()).start();
        }
    }

    /**
     * Each view gets one animator, created lazily with a 200 ms duration and the shared
     * interpolator; a reused one is cancelled first, so the new target replaces any running slide.
     */
    private static ViewPropertyAnimatorCompat obtainAnimator(ViewPropertyAnimatorCompat animator, View tagsList) {
        if (animator == null) {
            animator = ViewCompat.animate(tagsList);
            animator.setDuration(200L);
            animator.setInterpolator(interpolator);
        } else {
            animator.cancel();
        }
        return animator;
    }

    /**
     * Pager adapter with a fixed tab order; a tab's index in feedTypes is its pager position.
     */
    public static class FeedAdapter extends FragmentPagerAdapter {
         final FeedFragment.FeedType[] feedTypes = new FeedFragment.FeedType[]{FeedFragment.FeedType.BEST, FeedFragment.FeedType.TRENDING, FeedFragment.FeedType.RECENT};
         final CompositionFragment fragment;

         @SuppressWarnings("deprecation")
         public FeedAdapter(CompositionFragment fragment, FragmentManager fm) {
             super(fm);
             this.fragment = fragment;
         }

         /**
          * Linear search by identity; returns 0, the BEST tab, when the type is absent, as SERVER
          * is.
          */
         public final int indexOfType(FeedFragment.FeedType keyword) {
             for (int idx = 0; idx < this.feedTypes.length; idx++) {
                 if (keyword == this.feedTypes[idx]) {
                     return idx;
                 }
             }
             return 0;
         }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position,
         * creating a FeedFragment for that tab's type.
         */
        @Override
        public final Fragment getItem(int position) {
            return FeedFragment.newInstance(this.feedTypes[position], null);
        }

        @Override
        public final int getCount() {
            return this.feedTypes.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // A dead fragment cannot resolve strings, so it gets an empty title; types outside the
            // three known ones fall back to the recent title.
            if (Utils.isDead(this.fragment)) {
                return "";
            }
            FeedFragment.FeedType type = this.feedTypes[position];
            return this.fragment.getString(type == FeedFragment.FeedType.BEST ? R.string.mixes_tab_best : type == FeedFragment.FeedType.TRENDING ? R.string.mixes_tab_trending : type == FeedFragment.FeedType.RECENT ? R.string.mixes_tab_recent : R.string.mixes_tab_recent);
        }
    }
}
