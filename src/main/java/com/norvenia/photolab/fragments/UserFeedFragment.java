/*
 * Shows a user's profile as a pager holding their combos feed and, when community effects are on,
 * an effects page, and wires up the host UserProfileActivity's toolbar and mode controls. The
 * pages report item counts through onFeedChanged and onEffectCountChanged into tabCounts.
 * trackPendingTab waits there for the pending tab's count before it sends its analytics event. The
 * listener classes UserFeedFragment$1 to $4 read and write the package-private fields directly.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.TabWithArrow;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.HashMap;
import androidx.fragment.app.FragmentManager;
import android.os.AsyncTask;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import java.lang.ref.WeakReference;
import okhttp3.Request;
import okhttp3.Response;
import androidx.fragment.app.Fragment;

public class UserFeedFragment extends ToolbarFragment implements FeedFragment.FeedChangedListener, UserEffectsFragment.UserEffectsChangedListener {

    public static final String TAG = Utils.getShortTag(UserFeedFragment.class);

    int userId;
    String shareUrl;
    CompositionAPI.SocialItem socialItem;
    private boolean communityEffects;
    private boolean isMyProfile;
    ViewPager viewPager;
    private RadioGroup radioGroup;
    private TabLayout tabLayout;
    TabWithArrow tabWithArrow;
    FragmentPagerAdapter pagerAdapter;
    private String title;
    private String profilePicUrl;
    @State
    boolean mFeedModeEnabled;
    @State
    FeedFragment.FeedMode mFeedMode = FeedFragment.FeedMode.ALL;
    @State
    int mLastTabPosition;
    /**
     * Tab whose analytics event is waiting for a count: 0 is the feed and any other value the
     * effects page; null means nothing is pending.
     */
    @State
    Integer mTrackTabPosition;
    /**
     * Latest item count per page, key 0 for the feed and 1 for effects; a missing or null value
     * means the count is not known yet.
     */
    HashMap<Integer, Integer> tabCounts = new HashMap<>(3);

    /**
     * Asks the server for the signed-in user only when a token exists and the stored profile
     * version is not valid; UserFeedFragment$5 stores the reply.
     */
    public static void refreshSelfUser(final Context context) {
        if (!UserToken.hasToken(context)) {
            return;
        }

        if (Profile.isValidVersion(context)) {
            return;
        }

        RestClient.getClient(context).me().enqueue(new UserFeedFragment$5(context));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle; absent keys read as 0, null or
        // false.
        userId = args.getInt(Intent.EXTRA_UID);
        title = args.getString(Intent.EXTRA_TITLE);
        profilePicUrl = args.getString("user_profile_pic");
        shareUrl = args.getString("share_url");
        socialItem = args.getParcelable("user_social_item");
        communityEffects = args.getBoolean("community_effects");

        final Context context = getContext();
        // The host must be a UserProfileActivity, since this fragment drives its toolbar, tab
        // layout and radio group.
        UserProfileActivity activity = (UserProfileActivity) getActivity();

        isMyProfile = userId == Profile.getUserId(activity) || args.getBoolean("force_me");

        activity.setTitleText(title, 0);

        final boolean isShowNewProfile = activity.isShowNewProfile();
        if (!isShowNewProfile) {
            activity.loadUserpic(profilePicUrl);
        }

        activity.inflateToolbarMenu(isMyProfile ? R.menu.me_profile : R.menu.user_profile);

        // For other users at most one social item is revealed: Instagram at once, and Google only
        // after CheckGooglePlus gets a successful reply from the profile URL.
        if (!isMyProfile) {
            Menu menu = activity.getToolbarMenu();
            if (menu != null) {
                menu.findItem(R.id.facebook_profile);
                MenuItem ig = menu.findItem(R.id.instagram_profile);
                MenuItem gp = menu.findItem(R.id.google_profile);
                CompositionAPI.SocialItem.Type type = socialItem != null ? socialItem.getType() : null;
                if (ig != null && type == CompositionAPI.SocialItem.Type.IG) {
                    ig.setVisible(true);
                } else if (gp != null && type == CompositionAPI.SocialItem.Type.GOOGLE) {
                    String googlePlusPfofileUrl = "https://plus.google.com/" + socialItem.id;
                    new UserFeedFragment.CheckGooglePlus(googlePlusPfofileUrl, UserFeedFragment.this, gp).executeOnExecutor(Utils.SERIAL_EXECUTOR);
                }
            }
        }


        activity.setOnMenuItemClickListener(new UserFeedFragment$1(this));

        viewPager = view.findViewById(R.id.view_pager);

        // communityEffects picks either the two-tab layout with the activity's TabLayout or the
        // one-page layout with the optional radio group.
        if (communityEffects) {
            pagerAdapter = new UserFeedFragment.TabsAdapter(activity, getChildFragmentManager(), isMyProfile, userId);
            tabLayout = activity.tabLayout;
            // The arrow helper exists only on the new layout, so its second argument is always
            // false here.
            tabWithArrow = isShowNewProfile
                    ? new TabWithArrow(tabLayout, !isShowNewProfile)
                    : null;

            tabLayout.setupWithViewPager(viewPager);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setVisibility(View.VISIBLE);

            viewPager.addOnPageChangeListener(new UserFeedFragment$2(this));

            tabLayout.addOnTabSelectedListener(new UserFeedFragment$3(this, isShowNewProfile, context));

            if (tabWithArrow != null) {
                tabWithArrow.updateTabs();
            }
            refreshTabs();
        } else {
            if (isShowNewProfile) {
                radioGroup = activity.radioGroup;
                radioGroup.setOnCheckedChangeListener(new UserFeedFragment$4(this));
            }

            // StubAdapter has a single feed page, so there are no tabs here and refreshTabs acts
            // only through the radio group.
            pagerAdapter = new UserFeedFragment.StubAdapter(activity, getChildFragmentManager(), isMyProfile, userId);
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public final void onFeedChanged(FeedFragment.FeedType type, int size) {
        if (Utils.isFragmentDead(this)) {
            return;
        }

        // Every feed size is stored under tab 0, whatever the feed type, so a pending feed event
        // can now be sent.
        tabCounts.put(0, size);
        trackPendingTab();

        boolean feedModeEnabled = size > 0;

        // Only the user feed toggles feed mode, and not while EXCLUSIVE is active. For example, in
        // ALL mode a size change from 0 to 5 enables it, and refreshTabs shows the arrow or radio
        // group.
        if (type == FeedFragment.FeedType.USER && feedModeEnabled != mFeedModeEnabled && mFeedMode != FeedFragment.FeedMode.EXCLUSIVE) {
            mFeedModeEnabled = feedModeEnabled;
            refreshTabs();
        }
    }

    @Override
    public final void onEffectCountChanged(int size) {
        if (Utils.isFragmentDead(this)) {
            return;
        }

        tabCounts.put(1, size);
        trackPendingTab();
    }

    /**
     * Sends the pending tab event once its count is known, then clears it so the event fires once.
     * For example, after a swipe to tab 1 before effects load, the call from UserFeedFragment$2
     * finds no count, and the later onEffectCountChanged(7) sends the EFFECT event with size 7.
     */
    final void trackPendingTab() {
        if (mTrackTabPosition != null) {
            Integer size = tabCounts.get(mTrackTabPosition);
            if (size != null) {
                Context context = getContext();
                int id = this.isMyProfile ? Profile.getUserId(context) : this.userId;
                // Feed mode is sent only with the feed tab; the effects event gets null.
                FeedFragment.FeedMode feedMode = mTrackTabPosition == 0 ? mFeedMode : null;
                AnalyticsEvent.trackProfileTab(context,
                        mTrackTabPosition == 0 ? AnalyticsEvent.ProfileTab.FEED : AnalyticsEvent.ProfileTab.EFFECT,
                        this.isMyProfile, id, size, feedMode);
                mTrackTabPosition = null;
            }
        }
    }

    /**
     * Updates whichever mode control exists, with the tab arrow taking priority. -1 hides the
     * arrow when feed mode is off; otherwise the arrow marks the current page. Without the arrow,
     * the radio group is hidden until feed mode is on and is checked to the current mode.
     */
    final void refreshTabs() {
        if (tabWithArrow != null && viewPager != null && tabLayout != null) {
            int selectedTab = !mFeedModeEnabled ? -1 : viewPager.getCurrentItem();
            tabWithArrow.updateArrowAt(selectedTab, true);

            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.setText(R.string.mixes_combos);
            }
        } else if (radioGroup != null) {
            radioGroup.setVisibility(!mFeedModeEnabled ? View.GONE : View.VISIBLE);
            radioGroup.check(mFeedMode == FeedFragment.FeedMode.EXCLUSIVE ? R.id.radioExclusive : R.id.radioAll);
        }
    }

    /**
     * One-page variant of TabsAdapter whose count of 1 keeps only the feed page.
     * FragmentPagerAdapter tags pages by getItemId, and the mode handlers find page 0 through this
     * same fixed id.
     */
    static class StubAdapter extends UserFeedFragment.TabsAdapter {
        StubAdapter(Context context, FragmentManager fm, boolean isMyProfile, int userId) {
            super(context, fm, isMyProfile, userId);
        }

        @Override
        public final long getItemId(int position) {
            return 100001;
        }

        @Override
        public final int getCount() {
            return 1;
        }
    }

    // Checks with a HEAD request that the Google+ profile exists, then shows its menu item
    static class CheckGooglePlus extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak references let the fragment and menu item be collected while the request runs; both
         * are checked again before use.
         */
        private final WeakReference<UserFeedFragment> fragmentRef;
        private final WeakReference<MenuItem> itemRef;
        private final String url;

        @Override
        protected final Boolean doInBackground(Void... params) {
            return checkGooglePlusExists();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            Boolean bool = result;
            // A null result, from cancellation or a collected fragment, and a false result both
            // leave the item hidden, as does a fragment that has died meanwhile.
            if (bool != null && bool.booleanValue() && !isCancelled()) {
                UserFeedFragment fragment = this.fragmentRef.get();
                if (fragment != null && !Utils.isFragmentDead(fragment)) {
                    MenuItem item = this.itemRef.get();
                    if (item != null) {
                        try {
                            item.setVisible(true);
                        } catch (Throwable t) {
                            AnalyticsUtils.logException(t, fragment.getContext());
                            t.printStackTrace();
                        }
                    }
                }
            }
        }

        CheckGooglePlus(String url, UserFeedFragment fragment, MenuItem item) {
            this.url = url;
            this.fragmentRef = new WeakReference<>(fragment);
            this.itemRef = new WeakReference<>(item);
        }

        /**
         * Returns null when cancelled or when the fragment is gone, true for a 2xx reply to the
         * HEAD request, and false after any exception, which is also logged.
         */
        private Boolean checkGooglePlusExists() {
            if (isCancelled()) {
                return null;
            }
            UserFeedFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            Response response = null;
            try {
                // execute blocks until the reply, so this must stay on the background thread; HEAD
                // asks for the status without the page body.
                response = OkHttpUtils.getDefaultClient().newCall(new Request.Builder().url(this.url).method("HEAD", null).build()).execute();
                return Boolean.valueOf(response.isSuccessful());
            } catch (Throwable ignore) {
                AnalyticsUtils.logException(ignore, fragment.getContext());
                ignore.printStackTrace();
                return Boolean.valueOf(false);
            } finally {
                Utils.closeQuietly(response);
            }
        }
    }

    /**
     * Supplies the two profile pages, each built for the signed-in user (ME) on the own profile or
     * for userId otherwise.
     */
    static class TabsAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final boolean isMyProfile;
        private final int userId;

        TabsAdapter(Context context, FragmentManager fm, boolean isMyProfile, int userId) {
            super(fm);
            this.context = context;
            this.isMyProfile = isMyProfile;
            this.userId = userId;
        }

        @Override
        public final Fragment getItem(int position) {
            if (position == 1) {
                if (this.isMyProfile) {
                    return UserEffectsFragment.newInstance(UserEffectsFragment.Type.ME);
                }
                return UserEffectsFragment.newInstance(this.userId);
            } else if (this.isMyProfile) {
                return FeedFragment.newInstance(FeedFragment.FeedType.ME, null);
            } else {
                return FeedFragment.newUserInstance(this.userId);
            }
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Position 0 is titled with the combos string and every other position with the
            // templates string.
            return this.context.getString(position == 0 ? R.string.mixes_combos : R.string.mixes_temlates);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
