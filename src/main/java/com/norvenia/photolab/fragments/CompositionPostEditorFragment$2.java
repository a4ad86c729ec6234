/*
 * Save-button click handler that passes the trimmed editor text to the hosting activity, if that
 * activity implements DescriptionEditor.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;

class CompositionPostEditorFragment$2 implements View.OnClickListener {
    final CompositionPostEditorFragment fragment;
    final ToolbarActivity activity;

    CompositionPostEditorFragment$2(CompositionPostEditorFragment fragment, ToolbarActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The click does nothing when Utils.isDead reports the fragment or when the host cannot
        // take a description.
        if (Utils.isDead(this.fragment) || !(this.activity instanceof CompositionPostEditorFragment.DescriptionEditor)) {
            return;
        }

        String text = this.fragment.editText.getText().toString().trim();
        ((CompositionPostEditorFragment.DescriptionEditor) this.activity).onDescriptionSubmitted(v, text);
    }
}
