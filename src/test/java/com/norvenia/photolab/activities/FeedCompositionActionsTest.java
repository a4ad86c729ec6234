package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.TemplateModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Feeds and composition actions: from the launcher's Feed tab a composition opens in the chooser;
 * its like asks for sign-in while there is no token, and once signed in like, bookmark (More) and
 * report (More) reach the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class FeedCompositionActionsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void signedOut() {
        // A token left from an earlier run would make the first like send instead of opening
        // sign-in.
        RestClient.logout(AppHost.boot());
    }

    @After
    public void signOut() {
        // Also clears the token this test stores, so later test classes start signed out.
        RestClient.logout(AppHost.boot());
    }

    @Test
    public void compositionFromFeedIsLikedBookmarkedAndReported() throws Exception {
        Application app = AppHost.boot();
        FragmentActivity main = (FragmentActivity) AppHost.launch().get();
        // Waits until the bottom bar exists and lists all five items, as the tap below picks the
        // third by index.
        AppHost.settle(main, root -> root.findViewById(R.id.bottom_navigation) != null
                && AppHost.navigationItems(root).size() == 5, 60000, 60000);
        // The id names a container; the BottomNavigationView is its first child.
        BottomNavigationView bar = (BottomNavigationView) ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(0);
        // The item's view is found by its menu item id and clicked, as a user tap on the third
        // tab.
        bar.findViewById(bar.getMenu().getItem(2).getItemId()).performClick();
        MainTabsFragment tabs = (MainTabsFragment) main.getSupportFragmentManager().findFragmentByTag("MainPage");
        // firstCell returns null while the current page is hidden or its list has no laid-out row,
        // so this waits for the feed's content.
        AppHost.settle(main, root -> firstCell(tabs.getCurrentFragment().getView()) != null, 3000, 30000);

        firstCell(tabs.getCurrentFragment().getView()).performClick();
        // Takes the earliest queued start, which must be the opened composition.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertNotNull("no composition opened", open);
        // The class comes from the intent's component, as the app may start a subclass; the cast
        // fails unless it is a NewPhotoChooserActivity.
        NewPhotoChooserActivity chooser = (NewPhotoChooserActivity) Robolectric
                .buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        AppHost.settle(chooser, null, 2000, 20000);
        TemplateModel template = chooser.template;
        assertTrue(template instanceof CompositionModel);
        // Kept to fetch this same doc from the server after the actions.
        long docId = template.id;

        // Without a token the like opens the sign-in screen and sends nothing.
        chooser.likeView.performClick();
        Intent login = shadowOf(chooser).getNextStartedActivity();
        assertNotNull(login);
        // Matched by name substring, so any class whose name contains it passes.
        assertTrue(login.getComponent().getClassName(), login.getComponent().getClassName().contains("CompositionLoginActivity"));

        // Signed in as the app's sign-in does it: the server's token for a provider token, stored.
        CompositionAPI.AuthResult auth = ApiHelper.auth(app, SocialProvider.Google, "google-id-token-feed").execute().body();
        // With the token stored, the next like goes to the server instead of the sign-in screen.
        UserToken.setToken(app, SocialProvider.Google, auth, null);

        chooser.likeView.performClick();
        chooser.getToolbarMenu().performIdentifierAction(R.id.more_star, 0);
        chooser.getToolbarMenu().performIdentifierAction(R.id.abuse, 0);
        // Waits for any toast; the next line requires it to be the report's confirmation.
        AppHost.settle(chooser, root -> ShadowToast.getTextOfLatestToast() != null, 2000, 20000);

        assertEquals(app.getString(R.string.mixes_report_sent), ShadowToast.getTextOfLatestToast());
        // Reads the doc back from the server, so the flags show what the server stored, not what
        // the screen shows.
        CompositionAPI.Doc doc = RestClient.getClient(app).fetchDoc(docId).execute().body();
        assertTrue("liked", doc.me.liked);
        assertTrue("bookmarked", doc.me.bookmarked);
    }

    /** The first laid-out row of the shown list inside the view. */
    private static View firstCell(View view) {
        // Hidden views and their subtrees are skipped, so an off-screen page's list is never
        // chosen.
        if (view == null || !view.isShown()) return null;
        // ViewGroup.getChildAt returns null on an empty list, so the search moves on to the next
        // sibling.
        if (view instanceof RecyclerView) return ((RecyclerView) view).getChildAt(0);
        if (view instanceof ViewGroup) {
            // Children are searched in order, and the first hit wins, so the earliest shown list
            // in the tree decides.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View cell = firstCell(((ViewGroup) view).getChildAt(i));
                if (cell != null) return cell;
            }
        }
        return null;
    }
}
