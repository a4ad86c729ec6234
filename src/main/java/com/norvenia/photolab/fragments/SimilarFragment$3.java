/*
 * Back-press handler set on the main activity. It forwards the press to the child
 * PhotoChooserPagerFragment found by tag and reports it as handled only when that fragment's
 * handleBackPress returns true.
 */
package com.norvenia.photolab.fragments;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.activities.BaseActivity;

class SimilarFragment$3 implements BaseActivity.OnBackPressedListener {


        final SimilarFragment fragment;
        SimilarFragment$3(SimilarFragment fragment) {
            this.fragment = fragment;
        }


        @Override
        public final boolean handleBackPressed(boolean isUp) {
            Fragment fragment = this.fragment.getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
            // Short-circuiting keeps handleBackPress from running on a missing or foreign
            // fragment.
            return (fragment instanceof PhotoChooserPagerFragment)
                    && ((PhotoChooserPagerFragment) fragment).handleBackPress();
        }

    }
