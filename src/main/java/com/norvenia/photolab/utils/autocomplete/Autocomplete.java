package com.norvenia.photolab.utils.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Shows suggestions for the text being typed into an EditText. The policy decides from the text
 * and the cursor when the popup opens or closes and what to search; the presenter loads and shows
 * the results; the callback applies the item the user picks.
 */
public class Autocomplete<T> implements TextWatcher {

    public final AutocompletePopup popup;
    private final EditText source;
    private final AutocompletePresenter<T> presenter;
    private final AutocompletePolicy policy;
    private final AutocompleteCallback<T> callback;
    /**
     * Set while the callback edits the text, so that edit does not re-open the popup.
     */
    private boolean block;

    public static <T> Builder<T> on(EditText source) {
        Builder<T> builder = new Builder<>();
        builder.source = source;
        return builder;
    }

    /**
     * Expects source, presenter and policy to be set.
     */
    public Autocomplete(Builder<T> builder) {
        this.source = builder.source;
        this.presenter = builder.presenter;
        this.policy = builder.policy;
        this.callback = builder.callback;
        this.popup = new AutocompletePopup(source, builder.anchorView, presenter.getView(), builder.backgroundDrawable);
        presenter.clickProvider = new AutocompletePresenter.ClickProvider<T>() {
            @Override
            public void click(T item) {
                onItemClicked(item);
            }
        };
        source.addTextChangedListener(this);
    }

    void onItemClicked(T item) {
        if (callback == null) return;
        block = true;
        final boolean applied;
        try {
            applied = callback.onItemClicked(source.getText(), item);
        } finally {
            block = false;
        }
        if (applied) {
            dismissPopup();
        }
    }

    public void dismissPopup() {
        popup.dismiss();
    }

    private void showPopup(CharSequence query) {
        presenter.query(query);
        popup.show(presenter.getPopupDimensions());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Re-evaluates the text with the cursor after the changed part (start + count).
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (block) return;
        final Editable text = source.getText();
        final int cursor = start + count;
        if (popup.popupWindow.isShowing()) {
            if (policy.shouldDismissPopup(text, cursor)) {
                dismissPopup();
            } else {
                showPopup(policy.getQuery(text, cursor));
            }
        } else if (policy.shouldShowPopup(text, cursor)) {
            showPopup(policy.getQuery(text, cursor));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Shows the whole text as the query: the popup is open while there is any text.
     */
    public static class SimplePolicy implements AutocompletePolicy {
        @Override
        public boolean shouldShowPopup(Spannable text, int cursorPos) {
            return text.length() > 0;
        }

        @Override
        public boolean shouldDismissPopup(Spannable text, int cursorPos) {
            return text.length() == 0;
        }

        @Override
        public CharSequence getQuery(Spannable text, int cursorPos) {
            return text;
        }
    }

    public static class Builder<T> {
        public EditText source;
        public AutocompletePresenter<T> presenter;
        public AutocompletePolicy policy;
        public AutocompleteCallback<T> callback;
        public Drawable backgroundDrawable;
        public View anchorView;
    }
}
