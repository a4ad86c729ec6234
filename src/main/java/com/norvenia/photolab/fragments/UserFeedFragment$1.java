/*
 * Handles clicks on the profile toolbar menu. Share opens a link sheet, log out ends the session
 * and returns to the main screen, and abuse sends a report whose reply UserFeedFragment$1$1 shows.
 * The social items open the linked profile. It reads shareUrl, userId and socialItem straight from
 * the fragment.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.utils.Utils;

class UserFeedFragment$1 implements Toolbar.OnMenuItemClickListener {
    final UserFeedFragment fragment;

    UserFeedFragment$1(UserFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Every path returns false, so no click is reported as consumed.
        if (Utils.isFragmentDead(this.fragment)) {
            return false;
        }
        Context context = this.fragment.getContext();
        if (item.getItemId() == R.id.menu_share) {
            ShareBottomSheetDialogFragment.showForLink(this.fragment.getChildFragmentManager(), this.fragment.shareUrl);
        } else if (item.getItemId() == R.id.log_out) {
            // The session is cleared before the restart; CLEAR_TOP drops activities above an
            // existing MainActivity, and finish closes the profile screen.
            RestClient.logout(context);
            Activity containerActivity = this.fragment.getActivity();
            Intent intent = MainActivity.createIntent((Context) containerActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            containerActivity.startActivity(intent);
            containerActivity.finish();
        } else if (item.getItemId() == R.id.abuse) {
            RestClient.getClient(context).abuseUser(this.fragment.userId, "I just don't like it").enqueue(new UserFeedFragment$1$1(this, context));
        } else {
            Intent instagramIntent;
            // Both social branches need socialItem; with null the click does nothing.
            if (item.getItemId() == R.id.instagram_profile && this.fragment.socialItem != null) {
                String instagramProfileUsername = this.fragment.socialItem.username;
                try {
                    // The app intent is kept only if some activity resolves it. Otherwise the
                    // thrown exception lands in the catch, which opens the plain web URL without a
                    // package so any handler can take it.
                    instagramIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://instagram.com/_u/" + instagramProfileUsername));
                    instagramIntent.setPackage("com.instagram.android");
                    instagramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!Utils.canResolveIntent(context, instagramIntent)) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e) {
                    instagramIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://instagram.com/" + instagramProfileUsername));
                }
                this.fragment.startActivity(instagramIntent);
            } else if (item.getItemId() == R.id.google_profile && this.fragment.socialItem != null) {
                String googlePlusPfofileId = this.fragment.socialItem.id;
                try {
                    instagramIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/" + googlePlusPfofileId));
                    instagramIntent.setPackage("com.google.android.apps.plus");
                    instagramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!Utils.canResolveIntent(context, instagramIntent)) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e2) {
                    // Same fallback as for Instagram: the same URL, now without the app package.
                    instagramIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/" + googlePlusPfofileId));
                }
                this.fragment.startActivity(instagramIntent);
            }
        }
        return false;
    }
}
