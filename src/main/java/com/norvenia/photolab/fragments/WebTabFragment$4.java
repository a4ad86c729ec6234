/*
 * Login callback that logInWithPermissions registers once per CallbackManager; every outcome is
 * reported to the page through sendPermissionsResult.
 */
package com.norvenia.photolab.fragments;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

class WebTabFragment$4 implements FacebookCallback {
    final WebTabFragment fragment;

    WebTabFragment$4(WebTabFragment webTabFragment) {
        fragment = webTabFragment;
    }

    @Override
    public final void onSuccess(Object result) {
        LoginResult res = (LoginResult) result;
        // The liveness check follows the cast, and only success checks it here;
        // sendPermissionsResult checks again for every outcome.
        if (Utils.isDead(fragment)) return;

        WebTabFragment.sendPermissionsResult(fragment, res.getAccessToken());
    }

    @Override
    public final void onCancel() {
        // Cancel and error pass a null token, which sendPermissionsResult replaces with the
        // current access token; that token may itself be null.
        WebTabFragment.sendPermissionsResult(fragment, null);
    }

    @Override
    public final void onError(FacebookException exception) {
        AnalyticsUtils.logException(exception, fragment.getContext());
        WebTabFragment.sendPermissionsResult(fragment, null);
    }
}
