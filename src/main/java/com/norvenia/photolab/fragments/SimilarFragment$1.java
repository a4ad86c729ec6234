/*
 * Click handler for the empty-view button. It finds the child PhotoChooserPagerFragment by tag and
 * asks it to ensure storage permission, passing true.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.Utils;

class SimilarFragment$1 implements View.OnClickListener { final SimilarFragment fragment;


    SimilarFragment$1(SimilarFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View v) {
        // Does nothing when Utils reports the host fragment dead.
        if (Utils.isFragmentDead(this.fragment)) return;

        Fragment fragment = this.fragment.getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);

        // The tag lookup may return null or another type, and both fail the instanceof check.
        if (fragment instanceof PhotoChooserPagerFragment && !Utils.isFragmentDead(fragment)) {
            ((PhotoChooserPagerFragment) fragment).ensureStoragePermission(true);
        }
    }

}
