/*
 * Receives the result of refreshing the current Facebook access token, started by
 * requestFacebookPermissions. On success, each requested permission is checked against the token's
 * granted set. Any missing permission starts a new login; otherwise the token is reported to the
 * page through sendPermissionsResult. A failed refresh also falls back to login.
 */
package com.norvenia.photolab.fragments;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.norvenia.photolab.utils.Utils;

import java.util.Set;

class WebTabFragment$3 implements AccessToken.AccessTokenRefreshCallback {
    final WebTabFragment fragment;
    final String[] permissions;

    WebTabFragment$3(WebTabFragment webTabFragment, String[] strings) {
        fragment = webTabFragment;
        permissions = strings;
    }

    @Override
    public final void OnTokenRefreshed(AccessToken accessToken) {
        if (Utils.isDead(fragment)) return;
        // An empty permission list skips the check, so any refreshed token is reported as it is.
        if (!Utils.isEmptyArray(permissions)) {
            Set<String> grantedPermissions = accessToken.getPermissions();
            for (String requiredPerm : permissions) {
                if (!grantedPermissions.contains(requiredPerm)) {
                    WebTabFragment.startLogIn(fragment, permissions);
                    return;
                }
            }
        }

        WebTabFragment.sendPermissionsResult(fragment, accessToken);
    }

    @Override
    public final void OnTokenRefreshFailed(FacebookException exception) {
        if (Utils.isDead(fragment)) return;
        WebTabFragment.startLogIn(fragment, permissions);
    }
}
