/*
 * Reacts to the profile tab bar. Selecting a tab moves the arrow marker. Reselecting the first tab
 * on the new profile layout opens a popup to choose all or original combos, and
 * UserFeedFragment$3$1 applies the choice.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;

import java.util.Locale;

class UserFeedFragment$3 implements TabLayout.OnTabSelectedListener {
    final Context context;
    final UserFeedFragment fragment;
    final boolean isShowNewProfile;

    UserFeedFragment$3(UserFeedFragment fragment, boolean isShowNewProfile, Context context) {
        this.fragment = fragment;
        this.isShowNewProfile = isShowNewProfile;
        this.context = context;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (!Utils.isFragmentDead(this.fragment) && this.fragment.tabWithArrow != null) {
            // -1 hides the arrow while feed mode is off; otherwise it points at the tab, so
            // selecting tab 1 with mFeedModeEnabled true passes 1.
            this.fragment.tabWithArrow.updateArrowAt(!this.fragment.mFeedModeEnabled ? -1 : tab.getPosition(), true);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // The popup is offered only for tab 0 once feed mode is on, which onFeedChanged sets when
        // the user feed has items.
        if (!Utils.isFragmentDead(this.fragment) && this.isShowNewProfile && tab.getPosition() == 0 && this.fragment.mFeedModeEnabled) {
            View view = tab.getCustomView();
            if (view != null) {
                PopupMenu popup = new PopupMenu(this.context, view);
                Menu menu = popup.getMenu();
                CharSequence tabText1 = this.context.getString(R.string.profile_all_combos);
                CharSequence tabText2 = this.context.getString(R.string.profile_original_combos);
                // Only the currently selected mode is highlighted
                Spanned tabSpan = CompatibilityHelper.fromHtml(String.format(Locale.US, "<font color='#05b0ff'>%s</font>", this.fragment.mFeedMode == FeedFragment.FeedMode.EXCLUSIVE ? tabText2 : tabText1));
                // The coloured text replaces the title of the current mode, so with EXCLUSIVE the
                // second item is coloured and the first stays plain.
                if (this.fragment.mFeedMode == FeedFragment.FeedMode.EXCLUSIVE) {
                    tabText2 = tabSpan;
                } else {
                    tabText1 = tabSpan;
                }
                // Item ids are the FeedMode ordinals that the click handler maps back to a mode.
                menu.add(0, FeedFragment.FeedMode.ALL.ordinal(), 0, tabText1);
                menu.add(0, FeedFragment.FeedMode.EXCLUSIVE.ordinal(), 0, tabText2);
                popup.setOnMenuItemClickListener(new UserFeedFragment$3$1(this));
                popup.show();
            }
        }
    }
}
