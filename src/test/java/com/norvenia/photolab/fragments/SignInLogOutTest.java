/*
 * Launches on the Profile tab, taps the Google login button and checks that the activity started
 * for result is Google's sign-in hub. That request is answered through receiveResult with a built
 * account and a success status. The test then waits for the profile tabs and checks that a token
 * and a positive user id are stored. Triggering the log_out menu item must bring the login
 * fragment back and clear the token.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Profile tab shows the login screen; Google's sign-in screen answers with an account
 * whose id token the stand-in server exchanges for the app's token, and the signed-in profile
 * shows; Log out in the menu brings the login screen back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class SignInLogOutTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void googleSignInShowsProfileAndLogOutShowsLoginAgain() throws Exception {
        MainActivity main = TabJobs.launchOnTab("Profile");
        // The login button exists only once the login fragment is resumed, so the click waits for
        // it.
        AppHost.settle(main, root -> TabJobs.shown(main, CompositionLoginFragment.class) != null, 20000, 20000);
        TabJobs.shown(main, CompositionLoginFragment.class).getView().findViewById(R.id.btnLoginWithGoogle).performClick();
        // The for-result start is recorded, not run; its intent is kept so the answer goes back to
        // this same request.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

        // Google's sign-in screen answers with the chosen account and its id token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"google-id-token-1\","
                + "\"email\":\"g1@example.com\",\"displayName\":\"G One\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        // The account is paired with Status.RESULT_SUCCESS under the extras googleSignInAccount
        // and googleSignInStatus and returned with RESULT_OK for the recorded request intent.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        AppHost.settle(main, root -> TabJobs.shown(main, ProfileTabsFragment.class) != null, 30000, 30000);
        assertTrue(UserToken.hasToken(main));
        // A user id must be stored as well as the token, so the profile was filled from the
        // server's answer.
        assertTrue(Profile.getUserId(main) > 0);
        assertNotNull(TabJobs.shown(main, ProfileTabsFragment.class));

        // performIdentifierAction returns true only when the log_out item was found and handled.
        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.log_out, 0));
        AppHost.settle(main, root -> TabJobs.shown(main, CompositionLoginFragment.class) != null, 20000, 20000);
        assertFalse(UserToken.hasToken(main));
        assertNotNull(TabJobs.shown(main, CompositionLoginFragment.class));
    }
}
