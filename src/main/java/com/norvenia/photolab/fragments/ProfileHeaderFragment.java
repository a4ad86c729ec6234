/*
 * Shows a profile header with an avatar, counters for likes, followers and following, and follow
 * and unfollow buttons, either for the signed-in user or for another user. onViewCreated reads the
 * arguments, wires the views and builds userCallback. loadProfile fetches me() or user(userId)
 * into that callback, which fills the counters or shows an error with a retry button. loadProfile
 * runs on resume, on ProfileChangedEvent, on retry and after a follow change. While the device is
 * offline, a ConnectivityReceiver is kept registered between onStart and onStop, and an
 * OnConnectionEvent that arrives once the device is online unregisters it and clicks retry.
 * mPendingFollow carries a follow tap across the login screen, so the next successful load
 * completes it.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.ProfileInfoActivity;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.loaders.ProfileActivitiesLoader;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileHeaderFragment extends ToolbarFragment {

    /**
     * Used as the log tag when registering or unregistering the receiver fails.
     */
    public static final String TAG = Utils.getTag(ProfileHeaderFragment.class);

    TextView likesBadge;
    TextView likesCount;
    TextView likesLabel;
    TextView followersBadge;
    TextView followersCount;
    TextView followersLabel;
    TextView followingCount;
    TextView followingLabel;
    /**
     * Set in onViewCreated from Intent.EXTRA_UID, or -1 when that argument is absent.
     */
    int userId;
    boolean isOwnProfile;
    /**
     * Read from the arguments and used only as an extra field in the follow analytics event.
     */
    String proxyUserId;
    View retryButton;

    /**
     * Set when a follow tap has to go through login first. It is consumed and cleared on the next
     * successful load of another user's profile, and it is also cleared by any load error.
     */
    @State
    protected boolean mPendingFollow;
    /**
     * Stays null until onViewCreated gets past its arguments check, and loadProfile does nothing
     * while it is null, so a fragment without arguments never sends a request.
     */
    private Callback<CompositionAPI.UserResult> userCallback;
    /**
     * Non-null exactly while the receiver counts as registered, and both helpers use it as a flag
     * to skip double registration or double unregistration.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * The empty Bundle still passes the null check in onViewCreated, so userId becomes -1 and a
     * signed-in user sees their own profile.
     */
    public static ProfileHeaderFragment newInstance() {
        ProfileHeaderFragment fragment = new ProfileHeaderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_header, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Returning here leaves every listener unset and userCallback null.
        if (args == null) {
            return;
        }

        Context context = getContext();
        int myUid = Profile.getUserId(context);
        userId = args.getInt(Intent.EXTRA_UID, -1);
        // Example: with myUid 42, a userId of -1 or 42 means own profile and 7 means another user.
        // With myUid -1 (no user stored), it is never the own profile, so userId -1 would load
        // user(-1).
        isOwnProfile = myUid != -1 && (userId == myUid || userId == -1);
        proxyUserId = args.getString("proxy_user_id");
        String profilePic;
        if (isOwnProfile) {
            // The own profile takes its picture from the stored Profile instead of the arguments.
            profilePic = Profile.getProfilePicture(context);
        } else {
            profilePic = args.getString("user_profile_pic");
        }
        final String username = args.getString(Intent.EXTRA_TITLE);
        final View countersContainer = view.findViewById(R.id.profile_counters_container);
        ImageView picture = view.findViewById(R.id.profile_picture);
        ImageView socIcon = view.findViewById(R.id.profile_social_icon);
        RequestBuilder<?> request;
        //noinspection CheckResult
        request = Glide.with(this).asBitmap()
                .load(Utils.toUri(profilePic))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        //noinspection CheckResult
        request = request
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default_small);
        request.into(picture);

        View likes_container = view.findViewById(R.id.likes_counter);
        View followers_container = view.findViewById(R.id.followers_counter);
        View following_container = view.findViewById(R.id.following_counter);

        View.OnClickListener onCountersWrapperButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastClickTime is stamped only after the dead and blocked checks pass, which
                // debounces rapid repeated taps.
                if (Utils.isDead(ProfileHeaderFragment.this) || isClickBlocked()) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                // The likes container gets this listener only on the own profile, so any other id
                // falls through to FOLLOWING.
                UserInfo.Kind type;
                if (v.getId() == R.id.likes_counter) {
                    type = UserInfo.Kind.ACTIVITY;
                } else if (v.getId() == R.id.followers_counter) {
                    type = UserInfo.Kind.FOLLOWERS;
                } else {
                    type = UserInfo.Kind.FOLLOWING;
                }
                // The own profile passes -2 instead of its user id.
                UserInfo userInfo = new UserInfo(type, isOwnProfile ? -2 : userId);
                // The likes listener is never attached for another user's profile, so this check
                // is a second guard.
                if (type == UserInfo.Kind.ACTIVITY && !isOwnProfile) {
                    return; //can't open likes to friend's profile
                }
                String category = null, label = null, value = null;
                CharSequence countText = null;
                CharSequence badgeCount = null;
                switch (type) {
                    case ACTIVITY:
                        category = "likes";
                        countText = likesCount.getText();
                        if (likesBadge != null) {
                            badgeCount = likesBadge.getText();
                        }
                        break;
                    case FOLLOWERS:
                        category = "followers";
                        countText = followersCount.getText();
                        if (followersBadge != null) {
                            badgeCount = followersBadge.getText();
                        }
                        break;
                    case FOLLOWING:
                        category = "following";
                        countText = followingCount.getText();
                        break;
                }
                // The label is "1" for the own profile and "0" otherwise, and the value and badge
                // are the counters' displayed text or null.
                label = Integer.toString(isOwnProfile ? 1 : 0);
                value = countText == null ? null : countText.toString();
                String badge = badgeCount == null ? null : badgeCount.toString();
                AnalyticsEvent.profileCounterClicked(getActivity(), category, label, value, badge);
                startActivity(ProfileInfoActivity.createIntent(context, username, userInfo));
            }
        };
        if (isOwnProfile) {
            // Likes can be opened only from the own profile.
            likes_container.setOnClickListener(onCountersWrapperButtonClick);
        }
        followers_container.setOnClickListener(onCountersWrapperButtonClick);
        following_container.setOnClickListener(onCountersWrapperButtonClick);

        // These views are assigned after the listener is created, but the listener reads them only
        // at click time.
        likesBadge = likes_container.findViewById(R.id.unread_counter);
        likesCount = likes_container.findViewById(R.id.main_counter);
        likesLabel = likes_container.findViewById(R.id.label);

        followersBadge = followers_container.findViewById(R.id.unread_counter);
        followersCount = followers_container.findViewById(R.id.main_counter);
        followersLabel = followers_container.findViewById(R.id.label);

        followingCount = following_container.findViewById(R.id.main_counter);
        followingLabel = following_container.findViewById(R.id.label);

        final View followButton = view.findViewById(R.id.btn_follow);
        final View unfollowButton = view.findViewById(R.id.btn_unfollow);
        final View progressContainer = view.findViewById(R.id.progressbar_container);
        final TextView progressText = view.findViewById(R.id.progress_text);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        retryButton = view.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isDead(ProfileHeaderFragment.this)) {
                    return;
                }

                // Puts the UI back into its loading state before reloading; OnConnectionEvent also
                // triggers this through performClick.
                countersContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                loadProfile();
            }
        });

        ResultProgressFragment.tintProgressBar(context, progressBar);

        // One callback instance is shared by every load, so each load from any trigger updates the
        // same views captured here.
        userCallback = new Callback<CompositionAPI.UserResult>() {
            @Override
            public final void onResponse(Call<CompositionAPI.UserResult> call, Response<CompositionAPI.UserResult> response) {
                // Responses can arrive after the fragment is gone, so the dead check keeps the
                // callback from touching detached views.
                if (Utils.isDead(ProfileHeaderFragment.this)) {
                    return;
                }

                // Success means an HTTP 2xx status, and any other status goes to the error branch
                // below.
                if (response.raw().isSuccessful()) {
                    CompositionAPI.UserResult result = response.body();
                    CompositionAPI.User user = result.user;

                    if (user == null) {
                        // A missing user leaves the progress indicator showing and mPendingFollow
                        // unchanged.
                        return;
                    }

                    progressContainer.setVisibility(View.GONE);
                    countersContainer.setVisibility(View.VISIBLE);

                    CompositionAPI.SocialItem socialItem = user.getValidSocialItem();
                    // Only FB, GOOGLE and IG set an icon; any other type keeps whatever image is
                    // already shown.
                    if (socialItem != null && socialItem.getType() != null) {
                        switch (socialItem.getType()) {
                            case FB:
                                socIcon.setImageResource(R.drawable.ic_facebook_profile);
                                break;
                            case GOOGLE:
                                socIcon.setImageResource(R.drawable.ic_google_profile);
                                break;
                            case IG:
                                socIcon.setImageResource(R.drawable.ic_ig_profile2);
                                break;
                        }
                    }

                    int newLikes = result.newLikes;
                    // Example: newLikes 3 shows the badge with the formatted 3, while 0 hides it
                    // and still sets its text.
                    likesBadge.setVisibility(newLikes > 0 ? View.VISIBLE : View.GONE);
                    likesBadge.setText(Utils.formatCount(context, newLikes));
                    likesCount.setText(Utils.formatCount(context, user.likes));
                    likesLabel.setText(R.string.profile_likes_string);

                    int newFollowers = result.newFollowers;
                    followersBadge.setVisibility(newFollowers > 0 ? View.VISIBLE : View.GONE);
                    followersBadge.setText(Utils.formatCount(context, newFollowers));
                    followersCount.setText(Utils.formatCount(context, user.followers));
                    followersLabel.setText(R.string.profile_followers_string);

                    followingCount.setText(Utils.formatCount(context, user.following));
                    followingLabel.setText(R.string.profile_following_string);

                    // The follow buttons are managed only for another user's profile; on the own
                    // profile they keep their layout visibility.
                    if (!isOwnProfile) {
                        followButton.setVisibility(user.isMeFollowing() ? View.GONE : View.VISIBLE);
                        unfollowButton.setVisibility(user.isMeFollowing() ? View.VISIBLE : View.GONE);

                        // Each successful load builds a new listener and replaces the old one, so
                        // clicks always use the latest user object.
                        View.OnClickListener onFollowBtnClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Utils.isDead(ProfileHeaderFragment.this)) {
                                    return;
                                }

                                if (!UserToken.hasToken(context)) {
                                    // The flag is set before login opens, so the reload after
                                    // returning (onResume) reaches the pending-follow check below.
                                    mPendingFollow = true;
                                    Intent intent = CompositionLoginActivity.createIntent(context,
                                            CompositionLoginActivity.From.Follow, user.uid, false);
                                    startActivityForResult(intent, 51735);
                                } else {
                                    final boolean isFollow = !user.isMeFollowing();
                                    boolean isFollowButton = v == followButton;
                                    // act only when the pressed button matches the current follow state
                                    boolean isCorrectState = !(isFollow ^ isFollowButton);

                                    if (!isCorrectState) {
                                        return;
                                    }

                                    Callback<Void> followCallback = new Callback<Void>() {
                                        @Override
                                        public final void onResponse(Call<Void> call, Response<Void> response) {
                                            if (Utils.isDead(ProfileHeaderFragment.this)) {
                                                return;
                                            }

                                            // Local state and the buttons change only when
                                            // handleResponseError returns true; otherwise nothing
                                            // else happens here.
                                            if (ErrorHandler.handleResponseError(context, response)) {
                                                AnalyticsEvent.userFollowed(getActivity(), isFollow, Profile.getUserId(context),
                                                        proxyUserId,
                                                        user.uid);
                                                // Updating user.me right away means the current
                                                // listener already sees the new state before the
                                                // reload returns.
                                                user.me.isFollowing = isFollow;
                                                followButton.setVisibility(isFollow ? View.GONE : View.VISIBLE);
                                                unfollowButton.setVisibility(isFollow ? View.VISIBLE : View.GONE);
                                                loadProfile();
                                                // Tells observers of ACTIONS_URI, such as the
                                                // activities loader, that the data behind it
                                                // changed.
                                                context.getContentResolver().notifyChange(ProfileActivitiesLoader.ACTIONS_URI, null);
                                            }
                                        }

                                        @Override
                                        public final void onFailure(Call<Void> call, final Throwable t) {
                                            if (Utils.isDead(ProfileHeaderFragment.this)) {
                                                return;
                                            }

                                            ErrorHandler.showError(context, t);
                                        }
                                    };
                                    CompositionAPI apiClient = RestClient.getClient(context);
                                    // A follow is sent immediately, while an unfollow waits for
                                    // the confirmation dialog.
                                    if (isFollow) {
                                        apiClient.follow(user.uid).enqueue(followCallback);
                                    } else {
                                        DialogInterface.OnClickListener unfollowConfirmListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only the positive button sends the unfollow; a
                                                // dismissal or any other button does nothing.
                                                if (Utils.isDead(ProfileHeaderFragment.this) || which != DialogInterface.BUTTON_POSITIVE) {
                                                    return;
                                                }

                                                apiClient.unfollow(user.uid).enqueue(followCallback);
                                            }
                                        };
                                        UnFollowDialogFragment.showUnfollowDialog(getActivity(), user, unfollowConfirmListener);
                                    }
                                }
                            }
                        };
                        followButton.setOnClickListener(onFollowBtnClick);
                        unfollowButton.setOnClickListener(onFollowBtnClick);

                        // The pending follow fires only if a token now exists and the user is not
                        // already followed, and it goes through the same click path as a real tap.
                        if (mPendingFollow && !user.isMeFollowing() && UserToken.hasToken(context)) {
                            followButton.performClick();
                        }
                        // Cleared either way, so the pending follow fires at most once.
                        mPendingFollow = false;
                    }
                } else {
                    // A non-2xx response shows the server's error message with the retry button.
                    showError(ErrorHandler.getResponseErrorMessage(response));
                }
            }

            @Override
            public final void onFailure(Call<CompositionAPI.UserResult> call, final Throwable t) {
                if (Utils.isDead(ProfileHeaderFragment.this)) {
                    return;
                }

                if (!Utils.isOnline(context)) {
                    // A failure while offline starts watching connectivity, so that retry can fire
                    // on its own once the network returns.
                    registerConnectivityReceiver();
                }

                String error = ErrorHandler.getErrorMessage(context, t, false);
                showError(error);
            }

            private void showError(String error) {
                // Clearing the flag stops a later successful load from following without a fresh
                // tap.
                mPendingFollow = false;
                countersContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(error);
                retryButton.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which also picks up a login that just finished and any counts
        // that changed elsewhere.
        loadProfile();
    }

    void loadProfile() {
        if (Utils.isDead(this) || userCallback == null) {
            return;
        }

        Context context = getContext();

        if (isOwnProfile) {
            // The own profile uses me(), so it needs no user id.
            RestClient.getClient(context).me().enqueue(userCallback);
        } else {
            RestClient.getClient(context).user(userId).enqueue(userCallback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each registration here is paired with the unregistrations in onStop.
        EventBus.getDefault().register(this);
        // If the device is already offline at start, the receiver is registered without waiting
        // for a failed request.
        if (!Utils.isOnline(getContext())) {
            registerConnectivityReceiver();
        }
    }

    @Override
    public void onStop() {
        // Unregistering here stops connectivity broadcasts and events from reaching a stopped
        // fragment.
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProfileChangedEvent event) {
        if (Utils.isDead(this)) {
            return;
        }

        // A profile change elsewhere triggers a fresh load on the main thread.
        loadProfile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isDead(this)) {
            return;
        }

        // Events that arrive while still offline are ignored. retryButton is null when
        // onViewCreated never reached its assignment.
        if (Utils.isOnline(getContext())) {
            unregisterConnectivityReceiver();
            if (retryButton != null) {
                retryButton.performClick();
            }
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) {
            return;
        }
        Context context = getContext();
        try {
            // The field is cleared only when unregistering succeeds, so a failed attempt keeps it
            // set and a later call tries again.
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, context);
            Log.e(TAG, "", e);
        }
    }

    final void registerConnectivityReceiver() {
        if (Utils.isDead(this) || connectivityReceiver != null) {
            return;
        }
        Context context = getContext();
        try {
            // The field is assigned before registering, so if registerReceiver throws, it stays
            // set and later register calls return early.
            connectivityReceiver = new ConnectivityReceiver();
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable th) {
            AnalyticsUtils.logException(th, context);
            Log.e(TAG, "", th);
        }
    }

}
