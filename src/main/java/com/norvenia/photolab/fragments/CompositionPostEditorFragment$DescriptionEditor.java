package com.norvenia.photolab.fragments;

import android.view.View;

/**
 * Implemented by the host activity. It receives the save button and the trimmed description.
 */
public interface CompositionPostEditorFragment$DescriptionEditor {
        void onDescriptionSubmitted(View saveButton, String content);
    }
