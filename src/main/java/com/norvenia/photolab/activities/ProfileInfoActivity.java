/*
 * Builds an intent that carries a UserInfo under "user_action" and a title, and picks the portrait
 * subclass when Utils says portrait must be held. The toolbar title depends on the UserInfo kind,
 * while onCreate calls Utils.isUnsupported() and then finishes.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.ProfileInfoActivityPortrait;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.Utils;

public class ProfileInfoActivity extends ToolbarActivity {
    public static final String TAG = Utils.tagOf(ProfileInfoActivity.class);

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.ic_back);
        // The "user_action" extra must be present: without it, user is null and the kind check
        // below throws.
        UserInfo user = (UserInfo) getIntent().getParcelableExtra("user_action");
        // ACTIVITY maps to the likes tab title, FOLLOWERS to the followers title, and any other
        // kind to the following title.
        int titleRes = user.kind == UserInfo.Kind.ACTIVITY
                ? R.string.profile_likes_tab : user.kind == UserInfo.Kind.FOLLOWERS
                ? R.string.profile_followers_tab : R.string.profile_following_tab;
        setTitleRes(titleRes);
    }

    public static Intent createIntent(Context context, String title,
                                      UserInfo user) {
        final boolean isPortrait = Utils.shouldHoldPortraitOrientation(context);
        Class<?> clazz = isPortrait ? ProfileInfoActivityPortrait.class : ProfileInfoActivity.class;
        Intent intent = new Intent(context, clazz);
        intent.putExtra("user_action", user);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.isUnsupported();
        finish();
    }
}
