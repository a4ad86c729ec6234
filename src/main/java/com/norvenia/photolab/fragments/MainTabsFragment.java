/*
 * Hosts the main screen's tab pages in a non-swipeable ViewPager and keeps them in step with the
 * activity's bottom navigation bar, toolbar title and theme. A loader supplies the tab list, and
 * each load rebuilds the adapter's tabs and the navigation items. It then moves to a pending
 * target tab or refreshes the current one. mTargetTabId holds a tab id waiting to be shown, while
 * mLastTabId remembers the shown one across view destruction and state saves; Icepick carries both
 * across recreation. selectTab is the only place that moves the pager, and updateTabUi pushes the
 * per-tab title, menu and theme into MainActivity and tells the selected page it became active.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.ConfiguredTabPageAdapter;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.BottomNavigationView;
import com.norvenia.photolab.controls.NonSwipeViewPager;
import com.norvenia.photolab.loaders.TabsCursorLoader;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.List;

public class MainTabsFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<Pair<Cursor, List<Tab>>> {

    public final static String logTag = Utils.getLogTag(MainTabsFragment.class);

    /**
     * Tab id to switch to once tabs are available; -1 means none is pending. applyTargetTab resets
     * it to -1 after use, whether or not the id was found.
     */
    @State
    protected int mTargetTabId = -1;

    /**
     * Id of the tab last shown, captured in onDestroyView and onSaveInstanceState so a rebuilt
     * view can reopen the same tab.
     */
    @State
    protected int mLastTabId = -1;

    /**
     * Set as the toolbar title listener only for composition tabs that show the tags hint; a tap
     * asks the visible CompositionFragment to show its tutorial.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.isFinishedOrDestroyed(MainTabsFragment.this)) return;
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof CompositionFragment) {
                CompositionFragment compositionFragment = (CompositionFragment) fragment;
                compositionFragment.showTutorial();
            }

        }
    };

    private OnPageSelectedListener pageSelectedListener;
    private NonSwipeViewPager viewPager;
    ConfiguredTabPageAdapter tabPageAdapter;
    private BottomNavigationView bottomNavigationView;

    /**
     * Adapter position of the selected tab, -1 until selectTab first runs; getCurrentTabId and
     * refreshCurrentTab read this rather than the pager.
     */
    int currentIndex = -1;

    public MainTabsFragment() {
        // Required empty public constructor
    }

    public static MainTabsFragment newInstance() {
        return new MainTabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tabs_view_pager, container, false);
    }

    /**
     * updateNavigation is false when the navigation bar's own listener calls in, so the bar is not
     * told to select the item it just reported.
     */
    private void selectTab(int pos, boolean updateNavigation) {
        // Skips only when both the stored index and the pager already show pos, so a pager left on
        // another page is still moved even if currentIndex matches.
        if (currentIndex == pos && viewPager.getCurrentItem() == pos)
            return;

        currentIndex = pos;

        ErrorHandler.hideSnackbars();

        viewPager.setCurrentItem(pos);
        updateTabUi(pos);

        // Read after currentIndex is updated so it yields the new tab's id; it is -1 if there is
        // no adapter or the lookup throws.
        int currentTabId = getCurrentTabId(-1);
        if (updateNavigation && bottomNavigationView != null) {
            bottomNavigationView.setSelectedItem(currentIndex);
        }
        if (currentTabId != -1) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.setContentId(currentTabId);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MainActivity activity = (MainActivity) getActivity();

        // With no pending target, reopen the last shown tab, or else the configured default tab.
        if (mTargetTabId == -1) {
            mTargetTabId = mLastTabId != -1 ? mLastTabId : Settings.getDefaultTab(activity);
        }

        // The navigation bar belongs to the activity and outlives this view, which is why
        // onDestroyView detaches the listener again.
        bottomNavigationView = activity.bottomNavigation;
        viewPager = view.findViewById(R.id.non_swipe_view_pager);
        tabPageAdapter = new ConfiguredTabPageAdapter(activity, getChildFragmentManager());

        // selections fired within 500 ms after a state restore are not reported to analytics
        long resumeTimeMillis = savedInstanceState != null ? SystemClock.uptimeMillis() + 500 : 0;
        bottomNavigationView.setOnNavigationItemSelectedListener(position -> {
            if (Utils.isFinishedOrDestroyed(MainTabsFragment.this) || tabPageAdapter == null) return false;

            selectTab(position, false);

            String tabLegacyId = "undefined";
            if (tabPageAdapter != null) {
                tabLegacyId = tabPageAdapter.getLegacyId(currentIndex);
            }

            if (SystemClock.uptimeMillis() > resumeTimeMillis) {
                // Sends tab-sourced category analytics for any tab except categories and
                // compositions, and for those two only while activity.categorySelected is false;
                // the hackaton tab is never sent. When the flag is true on categories or
                // compositions, nothing is sent and the flag stays set.
                if (tabLegacyId != null && ((!tabLegacyId.equals("categories") &&
                        !tabLegacyId.equals("compositions")) ||
                        !activity.categorySelected)) {
                    if (!tabLegacyId.equals("hackaton")) {
                        AnalyticsEvent.categorySelected(activity, tabLegacyId, AnalyticsEvent.CategorySelectedFrom.TAB.toString());
                    }
                    activity.categorySelected = false;
                }

                if ("user_profile".equals(tabLegacyId)) {
                    AnalyticsEvent.userProfileOpened(activity, true, 0, "tab", null);
                }
            }

            return false;
        });
        // Loader id 65000 must match the check in onLoadFinished, where the results arrive.
        getLoaderManager().initLoader(65000, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // updateTabUi does nothing to the toolbar while getActivity is null, so the current tab's
        // state is applied again once the activity exists.
        refreshCurrentTab();
    }

    @Override
    public void onDestroyView() {
        // Saves the shown tab id before the pager loses its adapter; if the id can't be read, the
        // previous value is kept.
        mLastTabId = getCurrentTabId(mLastTabId);
        viewPager.setAdapter(null);
        if (bottomNavigationView != null) {
            bottomNavigationView.setOnNavigationItemSelectedListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public final Loader<Pair<Cursor, List<Tab>>> onCreateLoader(int id, Bundle args) {
        return new TabsCursorLoader(getContext());
    }

    @Override
    public final void onLoadFinished(Loader<Pair<Cursor, List<Tab>>> loader, Pair<Cursor, List<Tab>> cursorListPair) {
        if (Utils.isFinishedOrDestroyed(this)) return;
        // Ignores results from any other loader id and a null pair.
        if (loader == null || loader.getId() != 65000 || cursorListPair == null) return;

        List<Tab> tabList = cursorListPair.second;
        if (tabList == null || tabPageAdapter == null) return;

        try {
            // With no pending target, remembers the tab shown before setTabs, so the same tab can
            // be restored if the new list puts another one at currentIndex.
            int currentTab = -1;
            if (mTargetTabId == -1) {
                currentTab = getCurrentTabId(-1);
            }

            tabPageAdapter.setTabs(tabList);
            // The adapter is attached once; later loads only call setTabs on it.
            if (viewPager.getAdapter() != tabPageAdapter) {
                viewPager.setAdapter(tabPageAdapter, true);
            }

            if (tabPageAdapter != null && bottomNavigationView != null) {
                final int count = tabPageAdapter.getCount();
                BottomNavigationView.MenuItem[] menuItems = new BottomNavigationView.MenuItem[count];

                for (int i = 0; i < count; i++) {
                    Tab tab = tabPageAdapter.getTab(i);
                    // A tab with no theme gives a null icon URL and Uri; the bundled drawable
                    // chosen below is passed alongside it.
                    final String iconUrl = tab != null ? tab.theme.icon : null;
                    final Uri iconUri = Utils.parseUri(iconUrl);

                    final String legacyId = tabPageAdapter.getLegacyId(i);
                    BottomNavigationView.MenuItem menuItem;
                    // The legacy id picks the built-in icon, and any unlisted id falls back to the
                    // categories icon. Spaces in titles become no-break spaces so a title does not
                    // wrap at them.
                    if ("popular".equals(legacyId)) {
                        menuItem = new BottomNavigationView.MenuItem(R.drawable.ic_bottom_popular, iconUri,
                                (tabPageAdapter.getPageTitle(i)).toString().replace(' ', '\u00A0'));
                    } else if ("promo_instagramapp".equals(legacyId)) {
                        menuItem = new BottomNavigationView.MenuItem(R.drawable.ic_bottom_ig, iconUri,
                                (tabPageAdapter.getPageTitle(i)).toString().replace(' ', '\u00A0'));
                    } else if ("compositions".equals(legacyId)) {
                        menuItem = new BottomNavigationView.MenuItem(R.drawable.ic_bottom_inspiration, iconUri,
                                (tabPageAdapter.getPageTitle(i)).toString().replace(' ', '\u00A0'));
                    } else if ("user_profile".equals(legacyId)) {
                        menuItem = new BottomNavigationView.MenuItem(R.drawable.ic_bottom_profile, iconUri,
                                (tabPageAdapter.getPageTitle(i)).toString().replace(' ', '\u00A0'));
                    } else {
                        menuItem = new BottomNavigationView.MenuItem(R.drawable.ic_bottom_categories, iconUri,
                                (tabPageAdapter.getPageTitle(i)).toString().replace(' ', '\u00A0'));
                    }
                    menuItems[i] = menuItem;
                }

                // replace the navigation items only when they differ from the shown ones
                boolean itemsChanged = bottomNavigationView.items == null
                        || bottomNavigationView.items.length != menuItems.length;
                if (!itemsChanged) {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (!Utils.equals(bottomNavigationView.items[i], menuItems[i])) {
                            itemsChanged = true;
                            break;
                        }
                    }
                }
                if (itemsChanged) {
                    bottomNavigationView.items = menuItems;
                    bottomNavigationView.implementation.setItems(menuItems);
                    // After swapping the items, the bar's previous position is reselected first,
                    // then currentIndex just below.
                    bottomNavigationView.setSelectedItem(bottomNavigationView.selectedPosition);
                }
                bottomNavigationView.setSelectedItem(currentIndex);
                bottomNavigationView.requestLayout();
            }

            // If the reload moved the previously shown tab off currentIndex, it becomes the target
            // so applyTargetTab returns to it by id.
            if (currentTab != -1) {
                if (currentTab != getCurrentTabId(-1)) {
                    this.mTargetTabId = currentTab;
                }
            }

            // applyTargetTab returns false when nothing is pending or there are no tabs, and then
            // only the current tab's UI is refreshed.
            if (!applyTargetTab()) {
                refreshCurrentTab();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorLocalization.showError(getContext(), logTag, e);
        }
    }

    @Override
    public final void onLoaderReset(Loader<Pair<Cursor, List<Tab>>> loader) {
        viewPager.setAdapter(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captures the shown tab before super saves state, so mLastTabId is current in the saved
        // bundle.
        mLastTabId = getCurrentTabId(mLastTabId);
        super.onSaveInstanceState(outState);
    }

    public final Fragment getCurrentFragment() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            // Child pages are found by the adapter's item id for the pager's current position.
            final long itemId = tabPageAdapter.getItemId(viewPager.getCurrentItem());
            return Utils.findSwitcherFragment(getChildFragmentManager(), viewPager, itemId);
        }

        return null;
    }

    /**
     * Tabs may not be loaded yet; applyTargetTab then returns false, and the id stays pending
     * until the next onLoadFinished applies it.
     */
    public final void setTargetTabId(int tabId) {
        this.mTargetTabId = tabId;
        applyTargetTab();
    }

    /**
     * Returns def when there is no adapter or the adapter lookup for currentIndex throws.
     */
    public final int getCurrentTabId(int def) {
        try {
            if (tabPageAdapter != null) {
                return tabPageAdapter.getTabId(currentIndex);
            }
        } catch (Throwable e) {
            Log.e(logTag, "#1752: Падение приложения во время работы", e);
            return def;
        }
        return def;
    }

    /**
     * Selects the tab whose id equals mTargetTabId; if none matches, it selects the tab with the
     * default id, or else position 0. Example: ids [3,7,9], default 7, target 5: nothing matches,
     * so defaultTabPos ends at 1 and tab 7 is shown. With target 9, position 2 is selected and
     * defaultTabPos is set to -1, which skips the fallback.
     */
    private boolean applyTargetTab() {
        if (Utils.isFinishedOrDestroyed(this)) return false;

        if (mTargetTabId == -1 || tabPageAdapter == null || tabPageAdapter.getCount() == 0)
            return false;

        int defaultTabId = Settings.getDefaultTab(getContext());
        int defaultTabPos = 0;
        for (int i = 0; i < tabPageAdapter.getCount(); i++) {
            int id = tabPageAdapter.getTabId(i);
            if (id == mTargetTabId) {
                selectTab(i, true);
                defaultTabPos = -1;
                break;
            } else if (id == defaultTabId) {
                defaultTabPos = i;
            }
        }
        if (defaultTabPos >= 0) {
            selectTab(defaultTabPos, true);
        }
        mTargetTabId = -1;
        // selectTab returns early when the tab is already shown, so the UI is refreshed explicitly
        // here.
        refreshCurrentTab();
        return true;
    }

    public final void refreshCurrentTab() {
        updateTabUi(currentIndex);
    }

    private void updateTabUi(int position) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null && tabPageAdapter != null) {
            final Tab tab = tabPageAdapter.getTab(position);
            final int tabType = tabPageAdapter.getTabType(position);
            final boolean isProfile = tabType == Tab.PROFILE;
            final boolean isComposite = tabType == Tab.COMPOSITION;
            final boolean isSimilar = tabType == Tab.SIMILAR;
            final boolean showTagsHint = isComposite && Settings.isShowTagsInFeeds(activity);
            activity.applyTabTheme(tab);
            activity.updateMenuVisibility(isProfile, isComposite);
            activity.setHelpIconVisible(showTagsHint);
            activity.setTitleClickListener(showTagsHint ? tabClickListener : null);
            activity.setAppBarExpanded(true, true);

            // Signed-in profile tabs show the user's name, and the userpic only when the new
            // profile design is off. Other tabs show the similar-tab string or the page title, and
            // clear any title image.
            if (isProfile && UserToken.hasToken(activity)) {
                activity.setTitleText(Profile.getUserName(activity), 0);
                if (!ToolbarActivity.shouldShowNewProfile((Activity) activity)) {
                    activity.loadUserpic(Profile.getProfilePicture(activity));
                }
            } else {
                if (isSimilar) {
                    activity.setTitleRes(R.string.similar_tab_title);
                } else {
                    CharSequence pageTitle = tabPageAdapter.getPageTitle(position);
                    activity.setTitleText(pageTitle == null ? "" : pageTitle, 0);
                }
                activity.clearTitleImage();
            }
        }
        // Runs even when there is no activity or adapter.
        notifyPageSelected();
    }

    /**
     * Calls onPageDeselected on the previous page if it is a different fragment, then
     * onPageSelected on the current page, and remembers that page. Reselecting the same page calls
     * onPageSelected again without a deselect. If the current page is not a listener, nothing is
     * called.
     */
    private void notifyPageSelected() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof OnPageSelectedListener) {
            if (this.pageSelectedListener != null && this.pageSelectedListener != fragment) {
                this.pageSelectedListener.onPageDeselected();
            }
            OnPageSelectedListener listener = (OnPageSelectedListener) fragment;
            listener.onPageSelected();
            this.pageSelectedListener = listener;
        }
    }

    public interface OnPageSelectedListener {
        void onPageSelected();
        void onPageDeselected();
    }
}
