/*
 * Drives the main screen to the fourth bottom-bar item, waits for the Combos page's tutorial popup
 * and taps it away, then opens search from the toolbar. The list is read through rows, which keeps
 * only visible texts that start with "#". With the empty query it must hold #sunset, and after
 * typing "su" it must drop #fun and put #sunset first. Tapping the first row must start an
 * activity whose hash_tab extra is "sunset", and that activity, built from the recorded intent,
 * must show feed items.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Hashtag search from the Combos tab: the search button stays once the start tutorial is tapped
 * away, an empty query and a typed tag both list tags, and a listed tag opens its feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class HashtagSearchTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void typedTagAndEmptyQuerySuggestAndOpenTheTagFeed() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        // The menu must hold all five items before getItem(3) picks the fourth one.
        AppHost.settle(main, root -> AppHost.navigationItems(root).size() == 5, 60000, 60000);
        // The first child of the bottom_navigation container is taken as the bar itself.
        BottomNavigationView bar = (BottomNavigationView) ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(0);
        bar.findViewById(bar.getMenu().getItem(3).getItemId()).performClick();

        // Once the feed's pictures load, the start tutorial covers the screen; a tap puts it away.
        MainTabsFragment tabs = (MainTabsFragment) main.getSupportFragmentManager().findFragmentByTag("MainPage");
        // tutorial returns null until the Combos page's popup is showing, so this wait ends when
        // the popup appears.
        AppHost.settle(main, root -> tutorial(tabs) != null, 2000, 30000);
        PopupWindow tutorial = tutorial(tabs);
        assertNotNull("no tutorial shown", tutorial);
        // A non-zero height shows the popup's content was laid out before it is tapped.
        assertTrue(tutorial.getContentView().getHeight() > 0);
        tutorial.getContentView().performClick();
        AppHost.settle(main, null, 4000, 6000);
        // The search item must still be visible once the tutorial is gone.
        assertTrue("search button gone", main.getToolbarMenu().findItem(R.id.search).isVisible());

        main.getToolbarMenu().performIdentifierAction(R.id.search, 0);
        // findViewById can return null before the list exists, and rows treats null as an empty
        // list, so polling never breaks on a missing list.
        AppHost.settle(main, root -> rows(main.findViewById(R.id.search_list)).size() > 0, 2000, 20000);
        RecyclerView list = main.findViewById(R.id.search_list);
        assertTrue(rows(list).toString(), rows(list).contains("#sunset"));

        ((EditText) main.findViewById(R.id.search_edit_text)).setText("su");
        // A list that is emptied during a refresh also lacks #fun, so the size check keeps the
        // wait from ending on an empty list.
        AppHost.settle(main, root -> !rows(list).contains("#fun") && rows(list).size() > 0, 2000, 20000);
        assertEquals("#sunset", rows(list).get(0));

        // The first laid-out row is tapped, the one expected to hold #sunset.
        list.getChildAt(0).performClick();
        // The start is only recorded, not run, so the tag feed is built below from this intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("sunset", open.getStringExtra("hash_tab"));
        Activity tagFeed = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        RecyclerView feed = tagFeed.findViewById(android.R.id.list);
        AppHost.settle(tagFeed, root -> feed.getChildCount() > 0, 2000, 20000);
        assertTrue("tag feed empty", feed.getChildCount() > 0);
    }

    /** The Combos page's own tutorial while it shows (screens of earlier tests in this JVM show theirs too). */
    private static PopupWindow tutorial(MainTabsFragment tabs) {
        // Only a CompositionFragment page's popup counts; isShowing then drops a popup that was
        // already dismissed.
        Fragment page = tabs.getCurrentFragment();
        PopupWindow popup = page instanceof CompositionFragment ? ((CompositionFragment) page).tutorialPopup : null;
        return popup != null && popup.isShowing() ? popup : null;
    }

    private static List<String> rows(RecyclerView list) {
        // A null list yields an empty list; otherwise texts without a leading "#" are removed,
        // e.g. ["#sunset", "x"] becomes ["#sunset"].
        List<String> texts = list == null ? new ArrayList<>() : AppHost.visibleTexts(list);
        texts.removeIf(text -> !text.startsWith("#"));
        return texts;
    }
}
