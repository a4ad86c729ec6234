/*
 * Hosts a three-page profile pager (own feed, own effects, collection) with a tab strip, and
 * reports each shown tab to analytics together with its item count. Child pages push counts into
 * tabCounts through onFeedChanged and onEffectCountChanged, and page selection sets
 * mTrackTabPosition. trackTabShown fires once a pending position and its count both exist. In the
 * new style a feed-mode popup on tab 0 switches the feed, while in the old style a background
 * loader supplies the tab strip color. EventBus is registered only between onStart and onStop.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.controls.TabWithArrow;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ConfigLoadingStartEvent;
import com.norvenia.photolab.events.ShowCollectionsEvent;
import com.norvenia.photolab.events.ShowCreatedComboEvent;
import com.norvenia.photolab.loaders.ProfileTabsBgLoader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ProfileTabsFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks,
        FeedFragment.FeedChangedListener, UserEffectsFragment.UserEffectsChangedListener {

    public static final String TAG = Utils.getTag(ProfileTabsFragment.class);

    /**
     * Loader id; onLoadFinished ignores results from any loader with a different id.
     */
    private static final int LOADER_COLOR = 581631641;

    @State
    FeedFragment.FeedMode mFeedMode = FeedFragment.FeedMode.ALL;
    @State
    int mLastTabPosition;
    /**
     * Tab waiting to be reported to analytics; null means nothing is pending.
     */
    @State
    Integer mTrackTabPosition;
    /**
     * Whether the feed-mode arrow and popup are active; it follows whether the own feed has items.
     */
    @State
    boolean mFeedModeEnabled;

    ViewPager viewPager;
    private TabLayout tabLayout;
    TabWithArrow tabWithArrow;
    /**
     * Item count per tab position: 0 is the own feed, 1 the effects, 2 the collection. A missing
     * or null value means the count is not known yet.
     */
    HashMap<Integer, Integer> tabCounts = new HashMap<>(3);
    PopupMenu popupMenu;
    private int tabId;

    /**
     * Set in onViewCreated. The arrow, popup and feed tab updates apply only in the new style, and
     * the loaded background color only in the old one.
     */
    boolean newStyle;

    @Override
    public void onStart() {
        super.onStart();
        // Sticky events posted while the fragment is stopped are delivered on registration, so the
        // page switch they request happens when the fragment starts.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public static ProfileTabsFragment newInstance(int tabId) {
        ProfileTabsFragment fragment = new ProfileTabsFragment();
        Bundle args = new Bundle();
        args.putInt("tab_id", tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        tabId = getArguments().getInt("tab_id");

        viewPager = view.findViewById(R.id.view_pager);
        ProfileTabsFragment.TabsAdapter adapter = new ProfileTabsFragment.TabsAdapter(context, getChildFragmentManager(),
                mFeedMode);

        newStyle = ToolbarActivity.shouldShowNewProfile(getActivity());

        view.findViewById(R.id.new_style_divider).setVisibility(newStyle ? View.VISIBLE : View.GONE);

        // Both tab layouts exist in the inflated view; the unused one is hidden and the other
        // becomes tabLayout.
        view.findViewById(newStyle ? R.id.old_style_tabs : R.id.tabs).setVisibility(View.GONE);
        tabLayout = view.findViewById(newStyle ? R.id.tabs : R.id.old_style_tabs);
        tabLayout.setVisibility(View.VISIBLE);

        tabWithArrow = newStyle ? new TabWithArrow(tabLayout, !newStyle) : null;

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(adapter);

        FragmentActivity mainActivity = getActivity();
        FeedFragment.FeedType feedType = mainActivity instanceof MainActivity ?
                ((MainActivity) mainActivity).getFeedType() : null;
        // The page listener is added afterwards, so this jump is not reported as a selection.
        // mLastTabPosition is set only on a fresh start, which leaves a restored value in place.
        if (feedType == FeedFragment.FeedType.COLLECTION) {
            viewPager.setCurrentItem(2, false);
            if (savedInstanceState == null) {
                mLastTabPosition = 2;
            }
        }

        viewPager.addOnPageChangeListener(new ProfileTabsFragment$1(this));

        tabLayout.addOnTabSelectedListener(new ProfileTabsFragment$2(this, context));

        if (tabWithArrow != null) {
            tabWithArrow.updateTabs();
        }

        updateFeedTab();

        getLoaderManager().initLoader(LOADER_COLOR, null, this);
    }

    final void trackTabShown() {
        // Reports at most once per pending position: nothing happens until a count is known, and
        // the pending position is cleared after sending. E.g. pending 1 with tabCounts {1: 5}
        // sends EFFECT with count 5 and no feed mode.
        if (mTrackTabPosition == null) {
            return;
        }
        Integer count = tabCounts.get(mTrackTabPosition);
        if (count == null) {
            return;
        }
        Context context = getContext();
        int userId = Profile.getUserId(context);
        FeedFragment.FeedMode feedMode = mTrackTabPosition != 0 ? null : mFeedMode;
        AnalyticsEvent.ProfileTab tabName;
        if (mTrackTabPosition == 0) {
            tabName = AnalyticsEvent.ProfileTab.FEED;
        } else if (mTrackTabPosition == 1) {
            tabName = AnalyticsEvent.ProfileTab.EFFECT;
        } else {
            // Any position other than 0 and 1 is reported as the collection tab.
            tabName = AnalyticsEvent.ProfileTab.COLLECTION;
        }
        AnalyticsEvent.profileTabShown(context, tabName, true, userId, count, feedMode);
        mTrackTabPosition = null;
    }

    @Override
    public final void onFeedChanged(FeedFragment.FeedType feedType, int count) {
        if (Utils.isDead(this)) return;

        // The own feed fills slot 0; any other feed type is stored as the collection count in slot
        // 2.
        tabCounts.put(feedType == FeedFragment.FeedType.ME ? 0 : 2, count);
        trackTabShown();

        boolean feedTypeEnabled = count > 0;
        // The flag only changes for the own feed, and never while EXCLUSIVE is active. E.g. in ALL
        // mode with the flag on, a count of 0 turns it off and updateFeedTab hides the arrow.
        if (feedType != FeedFragment.FeedType.ME ||
                feedTypeEnabled == mFeedModeEnabled ||
                mFeedMode == FeedFragment.FeedMode.EXCLUSIVE) {
            return;
        }

        mFeedModeEnabled = feedTypeEnabled;
        updateFeedTab();
    }

    @Override
    public final void onEffectCountChanged(int count) {
        if (Utils.isDead(this)) return;

        tabCounts.put(1, count);
        trackTabShown();
    }

    final void updateFeedTab() {
        // tabWithArrow is null in the old style, so this acts only in the new style, once the
        // views are set.
        if (tabWithArrow == null || viewPager == null || tabLayout == null) {
            return;
        }
        // Places the arrow on the current page, or passes -1 when feed mode is disabled, matching
        // the tab listener.
        int position = mFeedModeEnabled ? viewPager.getCurrentItem() : -1;
        tabWithArrow.updateArrowAt(position, true);

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setText(R.string.mixes_combos);
        }
    }

    public final void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Override
    public void onDestroy() {
        // Closing the popup here keeps it from outliving the fragment.
        dismissPopup();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(final ShowCreatedComboEvent event) {
        if (Utils.isDead(this)) return;

        // Removing the sticky event makes the switch to page 0 happen once rather than on every
        // later start.
        EventBus.getDefault().removeStickyEvent(ShowCreatedComboEvent.class);
        viewPager.setCurrentItem(0, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(final ShowCollectionsEvent event) {
        if (Utils.isDead(this)) return;

        EventBus.getDefault().removeStickyEvent(ShowCollectionsEvent.class);
        viewPager.setCurrentItem(2, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(final ConfigLoadingEndEvent event) {
        if (Utils.isDead(this)) return;
        if (!event.success) {
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(final ConfigLoadingStartEvent event) {
        if (Utils.isDead(this)) return;
        // A config reload closes any open feed-mode popup.
        dismissPopup();
    }

    @Override
    public final Loader<Pair<Cursor, Integer>> onCreateLoader(int id, Bundle args) {
        return new ProfileTabsBgLoader(getContext(), tabId);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object o) {
        // The loader result is a pair whose second value is the tab color, which may be null.
        Pair<Cursor, Integer> cursor = (Pair) o;
        if (Utils.isDead(this) || loader.getId() != LOADER_COLOR || cursor == null) return;

        Integer color = cursor.second;

        setTabLayoutColor(color);
    }

    @SuppressWarnings("ConstantConditions")
    void setTabLayoutColor(Integer color) {
        if (Utils.isDead(this) || tabLayout == null || newStyle) return;
        Drawable drawable = tabLayout.getBackground();
        // A null color falls back to the primary theme color.
        if (color == null) {
            color = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
        }
        // The background is replaced when there is none, or when it is a plain color that differs.
        // Other drawable types are left as they are.
        if (drawable == null || (drawable instanceof ColorDrawable
                && ((ColorDrawable) drawable).getColor() != color)) {
            tabLayout.setBackgroundColor(color);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }

    /**
     * Builds the three pages. The feed mode is fixed at construction, so later mode changes go
     * straight to the page-0 fragment through setFeedMode.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final FeedFragment.FeedMode feedMode;

        public TabsAdapter(Context context, FragmentManager fm,
                                               FeedFragment.FeedMode feedMode) {
            super(fm);
            this.context = context;
            this.feedMode = feedMode;
        }

        @Override
        public final Fragment getItem(int position) {
            if (position == 0) {
                return FeedFragment.newInstance(FeedFragment.FeedType.ME, feedMode);
            } else if (position == 1) {
                return UserEffectsFragment.newInstance(UserEffectsFragment.Type.ME);
            } else {
                // Every position from 2 upward yields the collection feed, which takes no mode.
                return FeedFragment.newInstance(FeedFragment.FeedType.COLLECTION, null);
            }
        }

        @Override
        public final int getCount() {
            return 3;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return context.getString(position == 0 ?
                    R.string.mixes_combos : position == 1 ?
                    R.string.mixes_my_temlates : R.string.profile_favourites);
        }
    }
}
