/*
 * Handler for the share-without-login button. It logs a login cancellation, then finishes the host
 * activity with RESULT_OK (-1). The result intent carries every fragment argument plus a
 * do_share_without_login flag and the From value, so the caller can proceed without an account.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class CompositionLoginFragment$4 implements View.OnClickListener {
    final CompositionLoginFragment fragment;

    CompositionLoginFragment$4(CompositionLoginFragment compositionLoginFragment) {
        this.fragment = compositionLoginFragment;
    }

    @Override
    public void onClick(View view) {
        if (!Utils.isFragmentDead(this.fragment)) {
            Activity activity = this.fragment.getActivity();
            AnalyticsEvent.logLoginCancel(activity, this.fragment.from, AnalyticsEvent.MethodOfReturn.Up, AnalyticsEvent.LoginScreenOwner.PostWithoutLogin);
            Intent intent = new Intent();
            intent.putExtras(this.fragment.getArguments());
            intent.putExtra("do_share_without_login", true);
            // The cast selects the Parcelable overload of putExtra, which matches how newInstance
            // stores From with putParcelable.
            intent.putExtra(CompositionLoginActivity.From.EXTRA, (Parcelable) this.fragment.from);
            activity.setResult(-1, intent);
            activity.finish();
        }
    }
}
