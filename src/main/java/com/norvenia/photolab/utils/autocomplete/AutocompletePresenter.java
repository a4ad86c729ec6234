package com.norvenia.photolab.utils.autocomplete;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the popup's content: the view it shows and the results for a query. Items the user
 * clicks go to clickProvider.
 */
public abstract class AutocompletePresenter<T> {
    public final Context context;
    /**
     * Set by Autocomplete; clicks on items are passed to it.
     */
    public ClickProvider<T> clickProvider;

    public AutocompletePresenter(Context context) {
        this.context = context;
    }

    /**
     * The view shown in the popup; created once.
     */
    protected abstract View getView();

    /**
     * Loads the items for query into the view.
     */
    public abstract void query(CharSequence query);

    /**
     * The popup's size; both sides wrap the content by default.
     */
    public PopupDimensions getPopupDimensions() {
        return new PopupDimensions();
    }

    public static class PopupDimensions {
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public interface ClickProvider<T> {
        void click(T item);
    }
}
