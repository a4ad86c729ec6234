/*
 * Fragment for writing or editing a post description in a text field limited to 1000 characters,
 * with hashtag handling and a hashtag autocomplete popup. onViewCreated reads the initial text and
 * edit flag from the arguments and builds the Autocomplete. It then wires the numbered listener
 * classes, which share this fragment's editText and autocomplete fields: save, counter, keyboard
 * actions, click analytics, back handling, keyboard visibility and cursor moves. The finished
 * description leaves only through the host activity's DescriptionEditor callback. onDestroyView
 * unregisters the keyboard listener and closes any open popup.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.HashTagPresenter;
import com.norvenia.photolab.utils.TrimFilter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.autocomplete.Autocomplete;
import com.norvenia.photolab.utils.autocomplete.CharPolicy;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class CompositionPostEditorFragment extends ToolbarFragment {
    public static final String tag = Utils.getTag(CompositionPostEditorFragment.class);

    /**
     * Public and shared with the listener classes, which read, edit and focus it directly.
     */
    public EditText editText;
    /**
     * Package-private so the listeners can show or dismiss its popup; it stays null until
     * onViewCreated builds it.
     */
    Autocomplete autocomplete;

    /**
     * Filters run in array order: LengthFilter caps input at 1000 characters, matching the
     * counter's total, and TrimFilter is applied after it.
     */
    private final InputFilter[] inputFilters = new InputFilter[] {
            new InputFilter.LengthFilter(1000),
            new TrimFilter()
    };
    /**
     * Kept so that onDestroyView can stop the keyboard listener registered in onViewCreated.
     */
    private Unregistrar keyboardUnregistrar;
    private HashTagHelper hashTagHelper;

    /**
     * Returns true when Utils.areEqual matches or both sides are empty per Utils.isEmpty. The
     * check is symmetric, so callers may pass the current text first, as the listeners do.
     */
    public static boolean isTextUnchanged(String initialDescription, String currentDescription) {
        return Utils.areEqual(initialDescription, currentDescription) ||
                Utils.isEmpty(initialDescription) && Utils.isEmpty(currentDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_post_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a ToolbarActivity, since the back handler and keyboard listener are
        // registered on it.
        final ToolbarActivity activity = (ToolbarActivity) getActivity();

        editText = view.findViewById(android.R.id.edit);

        String initialText = null;
        if (getArguments() != null) {
            initialText = getArguments().getString(Intent.EXTRA_TEXT, null);
        }
        // Without arguments the fragment treats the text as a new post, not an edit.
        final boolean isEdit = getArguments() != null && getArguments().getBoolean("is_edit");

        // The initial text is set only on first creation, so recreating the view does not
        // overwrite what the user typed.
        if (savedInstanceState == null && !Utils.isEmpty(initialText)) {
            editText.setText(initialText);
        }

        HashTagPresenter hashTagPresenter = new HashTagPresenter(getContext());
        CompositionPostEditorFragment$1 autocompleteCallback = new CompositionPostEditorFragment$1(this);

        final Drawable popupBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.hashtag_popup_bg, null);

        // The popup is anchored to the fragment's root view and reports picks to the callback that
        // replaces the hashtag.
        Autocomplete.Builder builder = Autocomplete.on(editText);
        builder.backgroundDrawable = popupBackground;
        builder.policy = new CharPolicy();
        builder.anchorView = view;
        builder.presenter = hashTagPresenter;
        builder.callback = autocompleteCallback;
        // source is not assigned here, so it must already come from Autocomplete.on(editText); a
        // missing source or presenter throws.
        if (builder.source == null) {
            throw new RuntimeException("Autocomplete needs a source!");
        }
        if (builder.presenter == null) {
            throw new RuntimeException("Autocomplete needs a presenter!");
        }
        if (builder.policy == null) {
            builder.policy = new Autocomplete.SimplePolicy();
        }
        autocomplete = new Autocomplete<>(builder);

        final Button saveButton = view.findViewById(android.R.id.button1);
        // In edit mode the button shows the save label instead of its layout text.
        if (isEdit) saveButton.setText(R.string.mixes_comments_save);

        saveButton.setOnClickListener(new CompositionPostEditorFragment$2(this, activity));

        final TextView counterView = view.findViewById(R.id.left_chars_counter);

        editText.setFilters(inputFilters);

        // initialText is passed so the watcher can compare against it when enabling the save
        // button.
        editText.addTextChangedListener(new CompositionPostEditorFragment$3(this, isEdit, saveButton, initialText, counterView));

        editText.setOnEditorActionListener(new CompositionPostEditorFragment$4(this, saveButton));

        editText.setOnClickListener(new CompositionPostEditorFragment$5(this));

        hashTagHelper = HashTagHelper.Creator.create(null);
        hashTagHelper.handle(editText);

        // This replaces the activity's back listener with one that guards against losing unsaved
        // text.
        activity.setOnBackPressedListener(new CompositionPostEditorFragment$6(this, isEdit, initialText, activity));

        // The returned Unregistrar is kept so the listener can be removed in onDestroyView.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(activity, new CompositionPostEditorFragment$7(this));

        // The delegate is used to catch cursor moves, which the TextWatcher does not report.
        editText.setAccessibilityDelegate(new CompositionPostEditorFragment$8(this));

        if (savedInstanceState == null && isEdit) {
            // When editing, the keyboard opens 500 ms after first creation; it is not reopened
            // after recreation.
            editText.postDelayed(new CompositionPostEditorFragment$9(this), 500);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null checks cover a view destroyed before onViewCreated finished wiring.
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
        }
        if (autocomplete != null) {
            // An open popup is dismissed so it is not left showing over a destroyed view.
            if (autocomplete.popup.popupWindow.isShowing()) {
                autocomplete.dismissPopup();
            }
        }
    }

    // Opens the hashtag popup at the cursor when nothing is selected and the popup is hidden
    void showAutocompleteIfNeeded() {
        if (autocomplete != null) {
            int start = editText.getSelectionStart();
            // Requires a collapsed selection at a real position, since -1 means the field has no
            // cursor.
            if (start == editText.getSelectionEnd()
                    && start != -1
                    && !autocomplete.popup.popupWindow.isShowing())
            {
                // Replays a text-change check at the cursor so the Autocomplete policy decides
                // whether the popup should open, for example (text, 5, 5, 0) with the cursor at 5.
                autocomplete.onTextChanged(editText.getText(), start, start, 0);
            }
        }
    }

    /**
     * Implemented by the host activity to receive the trimmed description on save; a host without
     * it gets no callback.
     */
    public interface DescriptionEditor {
            void onDescriptionSubmitted(View saveButton, String content);
        }
}
