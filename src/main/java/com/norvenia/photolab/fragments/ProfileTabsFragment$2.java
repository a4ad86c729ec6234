/*
 * Tab listener that keeps the arrow on the selected tab and, when the feed tab is tapped again,
 * opens a popup for choosing the feed mode. The popup's click and dismiss handlers reach the
 * fragment through this object's fragment field. The menu is stored on the fragment so it can be
 * closed later.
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

class ProfileTabsFragment$2 implements TabLayout.OnTabSelectedListener {
    final ProfileTabsFragment fragment;
    final Context context;

    ProfileTabsFragment$2(ProfileTabsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (Utils.isDead(fragment) || fragment.tabWithArrow == null) return;
        int position = tab.getPosition();

        // With feed mode disabled, -1 is passed instead of the tab position.
        fragment.tabWithArrow.updateArrowAt(!fragment.mFeedModeEnabled ? -1 : position, true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (Utils.isDead(fragment)) {
            return;
        }

        // The popup only opens in the new style, on tab 0, while feed mode is enabled, and only if
        // the tab has a custom view to anchor to.
        if (!fragment.newStyle || tab.getPosition() != 0) {
            return;
        }

        if (!fragment.mFeedModeEnabled) {
            return;
        }

        View tabView = tab.getCustomView();
        if (tabView == null)
            return;

        // Closing any open popup first means the fragment references at most one menu at a time.
        fragment.dismissPopup();

        PopupMenu menu = new PopupMenu(context, tabView);
        Menu m = menu.getMenu();

        CharSequence originalTitle = context.getString(R.string.profile_all_combos);
        CharSequence selectTemplatesTitle = context.getString(R.string.profile_original_combos);
        // The title of the active mode is wrapped in a font tag with a fixed color. E.g. in
        // EXCLUSIVE mode the second item gets the colored title.
        Spanned purpleTitle = CompatibilityHelper.fromHtml(
                String.format(Locale.US, "<font color='#05b0ff'>%s</font>",
                        fragment.mFeedMode == FeedFragment.FeedMode.EXCLUSIVE ?
                                selectTemplatesTitle : originalTitle));

        if (fragment.mFeedMode == FeedFragment.FeedMode.EXCLUSIVE) {
            selectTemplatesTitle = purpleTitle;
        } else {
            originalTitle = purpleTitle;
        }

        // Item ids are FeedMode ordinals, which FeedFragment.FeedMode.create turns back into a
        // mode on click.
        m.add(0, FeedFragment.FeedMode.ALL.ordinal(), 0, originalTitle);
        m.add(0, FeedFragment.FeedMode.EXCLUSIVE.ordinal(), 0, selectTemplatesTitle);
        menu.setOnMenuItemClickListener(new ProfileTabsFragment$2$1(this));
        menu.setOnDismissListener(new ProfileTabsFragment$2$2(this));
        menu.show();
        fragment.popupMenu = menu;
    }
}
