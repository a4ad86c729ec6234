package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.UserToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * A Facebook sign-in on the Profile tab opens the Facebook friends list (me/friends); the
 * own profile shows its header counters, its tabs and its own effects (me/effects) as the stand-in
 * server gives them to a new account; the Facebook user's More menu opens the friends and logs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class OwnProfileFriendsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void facebookSignInListsFriendsAndShowsOwnProfile() throws Exception {
        MainActivity main = TabJobs.launchOnTab("Profile");
        AppHost.settle(main, root -> TabJobs.shown(main, CompositionLoginFragment.class) != null, 20000, 20000);
        TabJobs.shown(main, CompositionLoginFragment.class).getView().findViewById(R.id.btnLoginWithFb).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, facebookAnswer(login));

        Intent friendsIntent = TabJobs.started(main, "FbFriendsActivity");
        TabJobs.mainController.pause().stop();
        Activity friends = TabJobs.run(friendsIntent);
        // User 1 (annbell) is the friend the stand-in server gives a new account.
        AppHost.settle(friends, root -> AppHost.visibleTexts(root).contains("annbell"), 20000, 20000);
        assertTrue(AppHost.visibleTexts(friends.getWindow().getDecorView()).contains("annbell"));
        assertTrue(UserToken.hasToken(main));
        // Back from the friends list to the profile.
        friends.finish();
        TabJobs.mainController.restart().resume();

        // The own profile as the stand-in seeds a new account: one friend followed back, one more
        // follower, and the own effect "My Old Photo".
        AppHost.settle(main, root -> TabJobs.shown(main, ProfileTabsFragment.class) != null
                && AppHost.visibleTexts(TabJobs.shown(main, ProfileTabsFragment.class).getView()).contains("My Old Photo"),
                30000, 30000);
        View header = TabJobs.shown(main, ProfileHeaderFragment.class).getView();
        assertEquals("2", counter(header, R.id.followers_counter));
        assertEquals("1", counter(header, R.id.following_counter));
        View profileTabs = TabJobs.shown(main, ProfileTabsFragment.class).getView();
        assertEquals(3, ((TabLayout) profileTabs.findViewById(R.id.tabs)).getTabCount());
        assertTrue(AppHost.visibleTexts(profileTabs).contains("My Old Photo"));

        // The header refresh that follows the sign-in shows the Facebook user's "more" menu.
        AppHost.settle(main, root -> main.getToolbarMenu().findItem(R.id.more).isVisible(), 20000, 20000);
        Menu more = main.getToolbarMenu().findItem(R.id.more).getSubMenu();
        assertTrue(main.getToolbarMenu().findItem(R.id.more).isVisible());
        assertTrue(more.performIdentifierAction(R.id.fb_friends, 0));
        TabJobs.started(main, "FbFriendsActivity");
        assertTrue(more.performIdentifierAction(R.id.submenu_log_out, 0));
        AppHost.settle(main, root -> TabJobs.shown(main, CompositionLoginFragment.class) != null, 20000, 20000);
        assertFalse(UserToken.hasToken(main));
    }

    private static String counter(View header, int id) {
        return ((TextView) header.findViewById(id).findViewById(R.id.main_counter)).getText().toString();
    }

    /**
     * What Facebook's login screen answers for a granted login: the request it was started with
     * and the user's access token, as LoginClient.Result (package-private in the SDK) parcels them.
     */
    private static Intent facebookAnswer(Intent login) throws ReflectiveOperationException {
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("facebook-token-1", "0", "fb1", Collections.singletonList("public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Parcel parcel = Parcel.obtain();
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(token, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        parcel.writeInt(-1);
        parcel.writeInt(-1);
        parcel.setDataPosition(0);
        Parcelable result = (Parcelable) ((Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
                .getField("CREATOR").get(null)).createFromParcel(parcel);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", result);
    }
}
