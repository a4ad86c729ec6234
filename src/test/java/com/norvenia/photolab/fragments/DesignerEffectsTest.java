/*
 * Signs a user in before each test by storing the token that ApiHelper.auth returns, and logs out
 * afterwards, so that the Profile tab belongs to that account. The test opens the fifth
 * bottom-navigation item, picks the second profile tab, taps the first effect cell and reads the
 * TemplateModel from the intent that was started. find searches fragment managers depth-first,
 * child managers included, and returns only resumed fragments. effectCell builds on find and
 * returns null until a cell exists, which lets settle poll for each step.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.TemplateModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Designer effects: a signed-in user's Profile tab lists the own effects the stand-in gave the
 * account, and a tapped effect opens in the photo chooser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class DesignerEffectsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void signIn() throws Exception {
        Application app = AppHost.boot();
        // Logging out first clears any earlier session before the new token is stored.
        RestClient.logout(app);
        // As the app's sign-in stores it: the server's token for a provider token.
        UserToken.setToken(app, SocialProvider.Google,
                ApiHelper.auth(app, SocialProvider.Google, "designer-effects-id-token").execute().body(), null);
    }

    @After
    public void signOut() {
        RestClient.logout(AppHost.boot());
    }

    @Test
    public void ownEffectOpensInTheChooser() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        // getItem(4) below is the fifth item, so the wait lasts until all five navigation items
        // exist.
        AppHost.settle(main, root -> AppHost.navigationItems(root).size() == 5, 60000, 60000);
        // The BottomNavigationView is taken as the first child of the container with id
        // bottom_navigation.
        BottomNavigationView bar = (BottomNavigationView) ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(0);
        bar.findViewById(bar.getMenu().getItem(4).getItemId()).performClick();
        AppHost.settle(main, root -> find(main.getSupportFragmentManager(), ProfileTabsFragment.class) != null, 2000, 30000);

        // The profile's effects page, as the user picks its tab.
        View profile = find(main.getSupportFragmentManager(), ProfileTabsFragment.class).getView();
        // The profile layout holds two tab layouts, tabs and old_style_tabs; whichever one is
        // shown is used.
        TabLayout tabs = profile.findViewById(R.id.tabs).isShown() ? profile.findViewById(R.id.tabs) : profile.findViewById(R.id.old_style_tabs);
        tabs.getTabAt(1).select();
        AppHost.settle(main, root -> effectCell(main) != null, 2000, 30000);

        effectCell(main).performClick();
        // Under Robolectric the click records the intent instead of starting the activity, and
        // getNextStartedActivity returns that recorded intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertNotNull("no effect opened", open);
        TemplateModel effect = open.getParcelableExtra(TemplateModel.EXTRA);
        assertEquals("sepia_old", effect.legacyId);
    }

    private static View effectCell(MainActivity main) {
        UserEffectsFragment effects = find(main.getSupportFragmentManager(), UserEffectsFragment.class);
        View view = effects == null ? null : effects.getView();
        RecyclerView list = view == null ? null : view.findViewById(android.R.id.list);
        // The first laid-out cell is returned, or null while the list is hidden or has no
        // children.
        return list == null || !list.isShown() ? null : list.getChildAt(0);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // A matching fragment that is not resumed is skipped, but its child managers are still
            // searched.
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }
}
