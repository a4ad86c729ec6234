/*
 * Login screen fragment that offers Facebook, Instagram and Google sign-in, plus an optional
 * share-without-login button. Each button listener logs the login screen and starts that
 * provider's flow. Facebook results come back through the CallbackManager; Instagram and Google
 * results come back through onActivityResult under request codes 7373 and 9022. Every provider
 * ends in ApiHelper.auth with a provider token, and the matching callback stores the backend
 * result and calls onLoginSuccess. setLoading hides the buttons while a request runs.
 * onLoginSuccess returns RESULT_OK to a CompositionLoginActivity host and may navigate based on
 * the From value.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.steelkiwi.instagramhelper.InstagramHelper;
import com.steelkiwi.instagramhelper.InstagramLoginActivity;
import com.steelkiwi.instagramhelper.utils.CommonUtils;
import com.steelkiwi.instagramhelper.utils.InstagramSharedPrefUtils;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.FbFriendsActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.toast.ToastType;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class CompositionLoginFragment extends ToolbarFragment {

    public static final String TAG = Utils.getShortTag(CompositionLoginFragment.class);
    /**
     * Read permissions requested on every interactive Facebook login. They are used by
     * loginWithFacebook and by the token-refresh fallback in CompositionLoginFragment$5.
     */
    static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday", "user_friends", "user_gender");
    /**
     * Built once in the static initializer. loginWithInstagram builds the authorization URL and
     * the redirect extra from it.
     */
    static final InstagramHelper INSTAGRAM_HELPER;

    /**
     * Package-private because every auth callback anchors its error snackbar on this view,
     * whichever provider failed.
     */
    View fbContainer;
    private View igContainer;
    private View googleContainer;
    private View shareWithoutLoginContainer;
    /**
     * Read from the arguments in onViewCreated. It selects the texts shown and whether
     * share-without-login appears. It is also the origin passed to analytics and decides where
     * onLoginSuccess navigates.
     */
    CompositionLoginActivity.From from;
    /**
     * Created only when no user token exists, and at most once per fragment instance. When
     * present, onActivityResult forwards every result to it so that the Facebook SDK can deliver
     * the login outcome.
     */
    private CallbackManager callbackManager;

    static {
        InstagramHelper.Builder builder = new InstagramHelper.Builder();
        builder.a = CommonUtils.checkNotNull("YOUR_INSTAGRAM_CLIENT_ID", "clientId == null");
        builder.b = CommonUtils.checkNotNull("http://localhost/callback", "redirectUrl == null");
        builder.c = CommonUtils.checkNotNull("basic", "scope == null");
        INSTAGRAM_HELPER = new InstagramHelper(builder.a, builder.b, builder.c, (byte) 0);
    }

    /**
     * Packs the origin, a user id, the share-without-login switch and a menu flag into the
     * arguments. onViewCreated reads the origin and the switch. Both result intents copy the whole
     * bundle back to the caller.
     */
    public static CompositionLoginFragment newInstance(CompositionLoginActivity.From from, long uid,
                                                       boolean shareWithoutLoginEnabled, boolean fromMenu) {
        Bundle args = new Bundle();
        args.putParcelable(CompositionLoginActivity.From.EXTRA, from);
        args.putLong(Intent.EXTRA_UID, uid);
        args.putBoolean("share_without_login", shareWithoutLoginEnabled);
        args.putBoolean("from_menu", fromMenu);
        CompositionLoginFragment fragment = new CompositionLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        from = getArguments().getParcelable(CompositionLoginActivity.From.EXTRA);
        boolean shareWithoutLoginEnabled = getArguments().getBoolean("share_without_login");

        fbContainer = view.findViewById(R.id.containerFbLogin);
        igContainer = view.findViewById(R.id.containerIgLogin);
        googleContainer = view.findViewById(R.id.containerGoogleLogin);
        view.findViewById(R.id.btnLoginWithFb).setOnClickListener(new CompositionLoginFragment$1(this));
        view.findViewById(R.id.btnLoginWithIg).setOnClickListener(new CompositionLoginFragment$2(this));

        view.findViewById(R.id.btnLoginWithGoogle).setOnClickListener(new CompositionLoginFragment$3(this));

        TextView loginHeader = view.findViewById(R.id.login_text_header);
        TextView loginBody = view.findViewById(R.id.login_text_body);
        TextView loginFooter = view.findViewById(R.id.login_text_footer);

        // The share-without-login button is shown only for the Create origin with the switch on.
        // Otherwise shareWithoutLoginContainer stays null, which is why setLoading checks it
        // before use.
        if (from == CompositionLoginActivity.From.Create && shareWithoutLoginEnabled) {
            shareWithoutLoginContainer = view.findViewById(R.id.containerShareWithoutLogin);
            shareWithoutLoginContainer.setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnShareWithoutLogin).setOnClickListener(new CompositionLoginFragment$4(this));
        }

        if (from == CompositionLoginActivity.From.Like) {
            loginHeader.setText(R.string.mixes_login_text_header);
            loginBody.setText(R.string.mixes_login_text_body);
            loginFooter.setText(R.string.mixes_login_text_footer_like);
        } else if (from == CompositionLoginActivity.From.Create) {
            loginHeader.setText(R.string.mixes_login_text_header_share);
            loginBody.setText(R.string.mixes_login_text_body_share);
            loginFooter.setText(R.string.mixes_login_text_footer_share);
        } else {
            loginHeader.setText(R.string.mixes_login_profile_header);
            loginBody.setText(R.string.mixes_login_text_body_share);
            loginFooter.setVisibility(View.GONE);
        }

        // The null check on callbackManager means a recreated view does not register a second
        // LoginManager callback on the same instance.
        if (!UserToken.hasToken(getContext())) {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new CompositionLoginFragment$6(this));
            }
        }
    }

    /**
     * Shows or hides the host's progress indicator and hides the login buttons while loading. When
     * the host is not a ToolbarActivity it returns without changing any view, so the buttons stay
     * as they are.
     */
    public final void setLoading(boolean loading) {
        if (getActivity() instanceof ToolbarActivity) {
            ((ToolbarActivity) getActivity()).setProgressVisible(loading);
        } else {
            return;
        }

        fbContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        igContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        googleContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        if (shareWithoutLoginContainer != null) {
            shareWithoutLoginContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reads the Instagram token from InstagramSharedPrefUtils and sends it to the backend. It is
     * called after a successful Instagram result and from the retry snackbar.
     */
    final void authWithInstagram() {
        if (Utils.isFragmentDead(this)) return;

        setLoading(true);
        Context context = getContext();
        String token = InstagramSharedPrefUtils.getToken(context);
        SocialProvider provider = SocialProvider.Instagram;
        ApiHelper.auth(context, provider, token).enqueue(new CompositionLoginFragment$9(this, provider));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding happens before the switch, so that Facebook login results reach the callback
        // registered in onViewCreated whatever their request code is.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // Request code set by loginWithInstagram.
            case 7373:
                if (resultCode == Activity.RESULT_OK) {
                    authWithInstagram();
                } else {
                    AnalyticsEvent.logLoginCancel(getContext(), from, null, AnalyticsEvent.LoginScreenOwner.Instagram);
                }
                break;
            // Request code set by loginWithGoogle and by CompositionLoginFragment$7.
            case 9022:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed, so the account is used
                    // only on success.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (!Utils.isFragmentDead(this)) {
                        setLoading(true);
                        Context context = getContext();
                        String idToken = account.getIdToken();
                        SocialProvider provider = SocialProvider.Google;

                        ApiHelper.auth(context, provider, idToken).enqueue(new CompositionLoginFragment$10(this, account, provider));
                    }
                } catch (ApiException e) {
                    final int statusCode = e.getStatusCode();
                    Log.w(TAG, "signInResult:failed code=" + statusCode);
                    // A user cancellation is only logged with a warning. Any other code is shown
                    // in a toast as the number followed by its status string from
                    // GoogleSignInStatusCodes.
                    if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        final String errorMessage = statusCode + ": " +
                                GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                        Utils.showToast(getContext(), errorMessage, ToastType.ERROR);
                    }
                }
                break;
        }
    }

    /**
     * Checks the network, then logs the screen. A usable current token is refreshed through
     * CompositionLoginFragment$5 instead of opening the Facebook UI. Without one, the interactive
     * login starts and its result arrives in CompositionLoginFragment$6.
     */
    void loginWithFacebook(Context context) {
        if (!Utils.isNetworkConnected(context)) {
            Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        AnalyticsEvent.logLoginScreen(context, from, AnalyticsEvent.LoginScreenOwner.Facebook);
        AccessToken token = AccessToken.getCurrentAccessToken();
        // All three conditions must hold: the token exists, is not expired and has a token string.
        // If any one fails, a fresh interactive login follows.
        if (token != null && !token.isExpired() && token.getToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync(new CompositionLoginFragment$5(this));
            return;
        }
        LoginManager.getInstance().logInWithReadPermissions(this, FACEBOOK_PERMISSIONS);
    }

    void loginWithInstagram(Context context) {
        if (!Utils.isNetworkConnected(context)) {
            Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        AnalyticsEvent.logLoginScreen(context, from, AnalyticsEvent.LoginScreenOwner.Instagram);
        InstagramHelper instagramHelper = INSTAGRAM_HELPER;
        // The query string is built from the helper's configured values. A scope parameter is
        // appended only when that value is non-empty.
        String authUrl = MessageFormat.format("https://api.instagram.com/oauth/authorize/?client_id={0}&redirect_uri={1}&response_type=token",
                instagramHelper.a, instagramHelper.b);
        String url = !TextUtils.isEmpty(instagramHelper.c) ? authUrl + "&scope=" + instagramHelper.c : authUrl;
        Intent intent = new Intent(context, InstagramLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("insta_auth_url", url);
        bundle.putString("insta_redirect_url", instagramHelper.b);
        intent.putExtras(bundle);
        // The result returns to onActivityResult under 7373, where RESULT_OK leads to
        // authWithInstagram.
        startActivityForResult(intent, 7373);
    }

    /**
     * Builds a client that requests an ID token for the app's web client id, which the backend
     * auth needs, and the email, which is logged with the login result.
     */
    void loginWithGoogle(Context context) {
        AnalyticsEvent.logLoginScreen(context, from, AnalyticsEvent.LoginScreenOwner.Google);
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        String serverClientId = getString(R.string.default_web_client_id);
        builder.requestIdToken(serverClientId);
        builder.requestEmail();

        GoogleSignInClient client = GoogleSignIn.getClient(context, builder.build());
        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            // an account is already signed in: start the sign-in screen once this task completes
            client.signOut()
                    .addOnCompleteListener(getActivity(), new CompositionLoginFragment$7(this, client));
            return;
        }
        startActivityForResult(client.getSignInIntent(), 9022);
    }

    /**
     * Sends the Facebook token string to the backend. It is reached from a successful Facebook
     * login, a successful token refresh and the retry snackbar. The callback also receives the
     * AccessToken object for the follow-up Graph request.
     */
    void authWithFacebook(Context context, AccessToken token) {
        if (Utils.isFragmentDead(this)) return;
        setLoading(true);
        SocialProvider provider = SocialProvider.Facebook;
        ApiHelper.auth(context, provider, token.getToken()).enqueue(new CompositionLoginFragment$8(this, token, provider));
    }

    /**
     * Final step of every provider's flow. The feed is told to reload first. A
     * CompositionLoginActivity host is then finished with RESULT_OK and the original arguments,
     * while any other host only clears loading.
     */
    void onLoginSuccess(SocialProvider provider) {
        if (Utils.isFragmentDead(this)) return;

        Activity activity = getActivity();
        FeedLoader.notifyFeedChanged(activity);
        if (activity instanceof CompositionLoginActivity) {
            Intent data = new Intent();
            data.putExtras(getArguments());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            setLoading(false);
        }

        // Navigation runs even after the host may have been finished. A Facebook login from the
        // profile tab opens the friends screen, and a Default origin opens the user profile; other
        // combinations start nothing.
        if (SocialProvider.Facebook.equals(provider) && from == CompositionLoginActivity.From.ProfileTab) {
            activity.startActivity(FbFriendsActivity.newIntent(activity));
        } else if (from == CompositionLoginActivity.From.Default) {
            activity.startActivity(UserProfileActivity.createMainIntent(activity));
        }
    }
}
