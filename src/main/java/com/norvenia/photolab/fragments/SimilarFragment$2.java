/*
 * Reacts to app-bar collapse by fading and shrinking a header view, and passes the bar's remaining
 * expanded height to the activity's title. The fade completes at one third of the scroll range and
 * the shrink at two thirds.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.utils.Utils;

class SimilarFragment$2 implements AppBarLayout.OnOffsetChangedListener { final SimilarFragment fragment;
        final View fadingView;
        final MainActivity activity;
        final String title;
        private int lastOffset;


        SimilarFragment$2(SimilarFragment fragment, View fadingView, MainActivity activity, String title) {
            this.fragment = fragment;
            this.fadingView = fadingView;
            this.activity = activity;
            this.title = title;
            // Starts at MAX_VALUE so the first real offset differs from it and is processed rather
            // than skipped as a repeat.
            this.lastOffset = Integer.MAX_VALUE;
        }


        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            if (this.lastOffset == offset || Utils.isFragmentDead(fragment)) {
                return;
            }

            int absOffset = Math.abs(offset);

            // Integer division sets the fade distance. With a scroll range of 300 the divisor is
            // 100, so |offset| 50 gives alpha 0.5 and |offset| 100 or more gives 0.
            float alpha = 1f - Math.min(1, absOffset / (float) (appBarLayout.getTotalScrollRange() / 3));
            // With a range of 300 the divisor is 300*2/3 = 200, so |offset| 100 gives scale 0.5
            // and |offset| 200 gives 0.
            float scale = 1f - Math.min(1, absOffset / (float) (appBarLayout.getTotalScrollRange() * 2 / 3));
            this.fadingView.setAlpha(alpha);
            this.fadingView.setScaleX(scale);
            this.fadingView.setScaleY(scale);
            // The pivot sits at bottom centre, so the view shrinks toward its base.
            this.fadingView.setPivotX(this.fadingView.getWidth() / 2);
            this.fadingView.setPivotY(this.fadingView.getHeight());

            int seekTotal = appBarLayout.getTotalScrollRange();
            // Remaining height of the expanded bar, e.g. 300 - 100 = 200.
            activity.setTitleText(title, seekTotal - absOffset);
            this.lastOffset = offset;
        }

    }
