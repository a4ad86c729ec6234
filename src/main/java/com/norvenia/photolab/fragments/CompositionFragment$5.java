/*
 * Click handler for the top banner: unless the fragment is dead or isClickBlocked returns true, it
 * opens KbdPhotoChooserActivity and then stamps lastClickTime with elapsedRealtime.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.norvenia.kbd.activities.KbdPhotoChooserActivity;
import com.norvenia.photolab.utils.Utils;

class CompositionFragment$5 implements View.OnClickListener {
    final CompositionFragment fragment;
    final Context context;

    CompositionFragment$5(CompositionFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isDead(this.fragment) && !this.fragment.isClickBlocked()) {
            this.fragment.startActivity(KbdPhotoChooserActivity.createIntent());
            this.fragment.lastClickTime = SystemClock.elapsedRealtime();
        }
    }
}
