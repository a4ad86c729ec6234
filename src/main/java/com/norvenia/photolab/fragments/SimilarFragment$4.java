/*
 * Animation listener that makes the button background's ripple look pressed when the bounce
 * animation starts and on each repeat, then schedules a reset. setRipplePressed acts only on
 * Lollipop or later, with a live fragment and a RippleDrawable background.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.animation.Animation;

import com.norvenia.photolab.utils.Utils;

class SimilarFragment$4 implements Animation.AnimationListener {
                final Runnable resetPressedRunnable;
                final Drawable drawable;
                final SimilarFragment fragment;


                SimilarFragment$4(SimilarFragment fragment, Drawable drawable) {
                    this.fragment = fragment;
                    this.drawable = drawable;
                    // A single runnable instance is reused for every delayed reset.
                    this.resetPressedRunnable = new SimilarFragment$4$1(this);
                }


                @Override
                public void onAnimationStart(Animation animation) {
                    setRipplePressed(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    setRipplePressed(true);
                }

                @TargetApi(21)
                final void setRipplePressed(boolean pressed) {
                    if (Utils.isLollipopPlus()
                            && !Utils.isFragmentDead(fragment)
                            && drawable instanceof RippleDrawable) {

                        // An empty state array returns the ripple to its unpressed look.
                        drawable.setState(pressed ?
                                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled} : new int[0]);
                        // Runs after 900 ms. The reset also calls this method, so it posts itself
                        // again each time while the conditions hold.
                        fragment.noPermissionsView.postDelayed(resetPressedRunnable, 300 * 3);
                    }
                }

            }
