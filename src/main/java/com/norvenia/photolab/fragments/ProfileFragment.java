package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.CompositionLoginActivity.From;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent.LoginScreenOwner;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent.MethodOfReturn;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener {
    public static final String TAG = Utils.getTag(ProfileFragment.class);
    /**
     * Once set, this stays true for the rest of this instance's life.
     */
    private boolean stateSaved;
    /**
     * This is set when the login screen is placed and consumed by onPageSelected, so "shown" is
     * tracked once per display.
     */
    private boolean loginShown;
    @State
    boolean trackLoginSkip;

    public static Bundle newArguments(int tabId) {
        Bundle args = new Bundle();
        args.putInt("tab_id", tabId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateContent();
    }


    private void updateContent() {
        if (Utils.isFragmentDead(this)) {
            return;
        }

        // A child fragment is replaced only when the wrong type is present. That makes the
        // repeated calls from onViewCreated, onStart and events cheap and non-destructive.
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.feed_container);

        if (UserToken.hasToken(getContext())) {
            if (!(fragment instanceof ProfileTabsFragment)) {
                // A missing "tab_id" reads as 0.
                fragment = ProfileTabsFragment.newInstance(getArguments().getInt("tab_id"));
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.feed_container, fragment, ProfileTabsFragment.TAG)
                        .commitAllowingStateLoss();
            }
        } else {
            if (!(fragment instanceof CompositionLoginFragment)) {
                fragment = CompositionLoginFragment.newInstance(From.ProfileTab, -1L, false, false);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.feed_container, fragment, CompositionLoginFragment.TAG)
                        .commitAllowingStateLoss();
                loginShown = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(this);
        updateContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ProfileChangedEvent event) {
        updateContent();

        if (!Utils.isFragmentDead(this) && getParentFragment() instanceof MainTabsFragment) {
            ((MainTabsFragment) getParentFragment()).refreshCurrentTab();
        }
    }


    @Override
    public final void onPageSelected() {
        if (Utils.isFragmentDead(this)) return;
        // The login screen counts as shown only when it is still up. The skip is then armed for a
        // later deselect or destroy.
        if (loginShown && !UserToken.hasToken(getContext())) {
            AnalyticsEvent.trackLoginScreenShown(getContext(), From.ProfileTab, LoginScreenOwner.PhotoLab);
            trackLoginSkip = true;
            loginShown = false;
        }
    }

    @Override
    public final void onPageDeselected() {
        if (Utils.isFragmentDead(this)) return;
        // While the user is logged out, leaving the tab counts as a skip. loginShown is re-armed
        // so the next selection tracks the screen again.
        if (!UserToken.hasToken(getContext())) {
            trackLoginSkip = false;
            loginShown = true;
            AnalyticsEvent.trackLoginSkipped(getContext(), From.ProfileTab, MethodOfReturn.ChangeTab, LoginScreenOwner.PhotoLab);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A pending skip is reported only on a real removal, not when state was saved for
        // recreation.
        if (trackLoginSkip && !stateSaved) {
            onPageDeselected();
        }
    }
}
