/*
 * Callback for refreshing an existing Facebook access token. A refreshed token goes straight to
 * the fragment's backend auth. A failed refresh falls back to the interactive Facebook login with
 * FACEBOOK_PERMISSIONS. Both steps are skipped when the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.norvenia.photolab.utils.Utils;

class CompositionLoginFragment$5 implements AccessToken.AccessTokenRefreshCallback {
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$5(CompositionLoginFragment compositionLoginFragment) {
        this.fragment = compositionLoginFragment;
    }

    @Override
    public final void OnTokenRefreshed(AccessToken accessToken) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.authWithFacebook(this.fragment.getContext(), accessToken);
        }
    }

    @Override
    public final void OnTokenRefreshFailed(FacebookException exception) {
        if (!Utils.isFragmentDead(this.fragment)) {
            LoginManager.getInstance().logInWithReadPermissions(this.fragment, CompositionLoginFragment.FACEBOOK_PERMISSIONS);
        }
    }
}
