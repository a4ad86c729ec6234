package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.stickers.utils.AssetTypefaceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The start: the launcher activity from the manifest, pointed at the stand-in server, syncs the
 * config and shows the home tabs that the stand-in served.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class LauncherStartTest {

    /** The tab titles of server-data.json's config. */
    private static final List<String> TABS = Arrays.asList("Effects", "New", "Feed", "Combos", "Profile");

    @Rule
    public final StandInServer server = new StandInServer();

    /** Browse tabs: each bottom tab opens its screen, and switching back and forth keeps working. */
    @Test
    public void everyTabOpensAndSwitchesBack() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppHost.launch().get();
        AppHost.settle(activity, root -> AppHost.navigationItems(root).equals(TABS), 60000, 60000);
        View root = activity.getWindow().getDecorView();
        // The app's navigation hosts a Material bar as its only child; a tap lands on its item view.
        BottomNavigationView bar = (BottomNavigationView) ((ViewGroup) root.findViewById(R.id.bottom_navigation)).getChildAt(0);
        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("MainPage");

        for (int tab : new int[] {1, 2, 3, 4, 0, 3, 2, 1, 0}) {
            String title = TABS.get(tab);
            bar.findViewById(bar.getMenu().getItem(tab).getItemId()).performClick();
            AppHost.settle(activity, r -> showsContent(tabs.getCurrentFragment().getView()), 3000, 30000);

            assertEquals(title, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
            assertTrue(title + " shows " + AppHost.describe(tabs.getCurrentFragment().getView()),
                    showsContent(tabs.getCurrentFragment().getView()));
        }
    }

    /** True when the view or one inside it is a shown button, or a list with rows laid out (Combos' tag row aside). */
    private static boolean showsContent(View view) {
        if (view == null || !view.isShown() || view.getHeight() == 0) return false;
        if (view instanceof Button) return true;
        if (view instanceof RecyclerView) {
            return view.getId() != R.id.tags_list && ((RecyclerView) view).getChildCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsContent(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void launcherShowsServedHomeTabs() throws Exception {
        Activity activity = AppHost.launch().get();

        AppHost.settle(activity, root -> AppHost.navigationItems(root).equals(TABS), 60000, 60000);

        View root = activity.getWindow().getDecorView();
        assertEquals(TABS, AppHost.navigationItems(root));
        // The first tab's content, the served categories, is on screen.
        List<String> texts = AppHost.visibleTexts(root);
        assertTrue("screen shows " + texts, texts.containsAll(Arrays.asList("Colors", "Fun")));
        // The text stickers' default font is found in the assets (a missing one is the default face).
        assertNotSame(Typeface.DEFAULT, AssetTypefaceManager.getTypeface(activity,
                AssetTypefaceManager.resolveTypefaceName(activity, null)));
    }
}
