/*
 * Builds intents that show a user's profile, and routes the signed-in user's own profile to
 * MainActivity's profile tab. createIntent packs the user's id, short name, picture, share link,
 * social item, ownership flag and community effects as extras. It picks the portrait subclass when
 * portrait must be held. The activity calls Utils.isUnsupported() in onCreate and finishes.
 * onResume also redirects to the main profile tab when a token exists and userId equals the stored
 * user id.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.UserProfileActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ShowCollectionsEvent;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class UserProfileActivity extends ToolbarActivity {

    public static final String TAG = Utils.tagOf(UserProfileActivity.class);

    public TabLayout tabLayout;
    public RadioGroup radioGroup;
    private int userId;

    public static Intent createIntent(Context context, CompositionAPI.User user, boolean isClickedUp) {
        // A true isClickedUp skips the own-profile redirect, so the result is a profile intent
        // even for the current user.
        if (!isClickedUp && user.uid == Profile.getUserId(context)) {
            return createMainIntent(context);
        }

        final boolean isPortrait = Utils.shouldHoldPortraitOrientation(context);
        Class<?> clazz = isPortrait ? UserProfileActivityPortrait.class : UserProfileActivity.class;
        Intent intent = new Intent(context, clazz);
        intent.putExtra("android.intent.extra.UID", user.uid);
        intent.putExtra(Intent.EXTRA_TITLE, user.getShortPrintName());
        intent.putExtra("user_profile_pic", user.profilePicture);
        intent.putExtra("share_url", user.shareUrl);
        intent.putExtra("user_social_item", user.getValidSocialItem());
        intent.putExtra("force_me", user.isMeOwner());
        intent.putExtra("community_effects", user.communityEffects);
        // The proxy user id extra is set, but explicitly to null.
        intent.putExtra("proxy_user_id", (String) null);
        return intent;
    }

    public static Intent createMainIntent(Context context) {
        Intent intent = MainActivity.createIntentForContent(context, false, Tab.PROFILE_TAB_ID);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and clears what
        // sits above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createCollectionIntent(Context context) {
        // The sticky event is posted when the intent is built, not when it is launched. An intent
        // that is built but never started still leaves the event on the bus for the next
        // subscriber.
        EventBus.getDefault().postSticky(new ShowCollectionsEvent());
        Intent intent = MainActivity.createIntentForContentWithType(
                context, false, Tab.PROFILE_TAB_ID, FeedFragment.FeedType.COLLECTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected final int getContainerLayoutRes() {
        return R.layout.activity_user_profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.isUnsupported();
        finish();
    }

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getApplicationContext();
        if (context != null && UserToken.hasToken(context) && userId == Profile.getUserId(context)) {
            startActivity(UserProfileActivity.createMainIntent(context));
            finish();
        }
    }
}
