/*
 * Click handler for the create button found in the host activity: unless the fragment is dead or
 * isClickBlocked returns true, it stamps lastClickTime with elapsedRealtime and opens
 * ConstructorActivity with the intent built from the captured context.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.utils.Utils;

class CompositionFragment$2 implements View.OnClickListener {
    final CompositionFragment fragment;
    final Context context;

    CompositionFragment$2(CompositionFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isDead(this.fragment) && !this.fragment.isClickBlocked()) {
            this.fragment.lastClickTime = SystemClock.elapsedRealtime();
            this.fragment.startActivity(ConstructorActivity.getStartIntentWithExtras(this.context));
        }
    }
}
