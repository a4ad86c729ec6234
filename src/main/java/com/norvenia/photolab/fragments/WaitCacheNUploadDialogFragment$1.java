/*
 * Back-key listener for the wait dialog. While the fragment is alive and still has a callback, a
 * back press is passed on to the host activity's onBackPressed. The base listener's handleBackKey
 * then decides the return value.
 */
package com.norvenia.photolab.fragments;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.Utils;

class WaitCacheNUploadDialogFragment$1 extends BaseDialogFragment.OnAnalyticsBackKeyListener {
    final WaitCacheNUploadDialogFragment fragment;

    WaitCacheNUploadDialogFragment$1(
            WaitCacheNUploadDialogFragment fragment, Fragment target) {
        super(target);
        this.fragment = fragment;
    }

    @Override
    protected final boolean handleBackKey() {
        if (!(this.fragment.callback == null
                || Utils.isFragmentDead(this.fragment))) {
            this.fragment.getActivity().onBackPressed();
        }
        return super.handleBackKey();
    }
}
