/*
 * Close-button handler for the text editor: with an empty field it shakes the field instead of
 * closing, otherwise it sends the arguments to onApply and dismisses the dialog.
 */
package com.norvenia.stickers.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.Utils;

class EditTextDialogFragment$2 implements View.OnClickListener {

    final EditTextDialogFragment fragment;

    EditTextDialogFragment$2(EditTextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (Utils.isFragmentDead(fragment)) {
            return;
        }
        if (view.getId() == android.R.id.closeButton) {
            // Only an empty string counts, so whitespace-only text still applies; a null editText
            // also falls through to the apply branch.
            if (fragment.editText != null && fragment.editText.getText().toString().isEmpty()) {
                // Moves the field toward a leftward offset of 30% of its own width over 500 ms,
                // paced by CustomBounceInterpolator.
                TranslateAnimation slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    -0.3f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f);
                slide.setDuration(500);
                slide.setInterpolator(new CustomBounceInterpolator());
                fragment.editText.startAnimation(slide);
            } else {
                if(fragment.listener != null) {
                    fragment.listener.onApply(fragment.getArguments());
                }
                fragment.dismissAllowingStateLoss();
            }
        }
    }
}
