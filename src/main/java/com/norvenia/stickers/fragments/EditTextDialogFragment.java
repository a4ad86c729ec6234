/*
 * Text editor dialog that hands edits to an OnEditListener. onCreateView builds the toolbar,
 * either from an activity implementing ToolbarCreator or from a default layout. It then wires the
 * back, apply, close and layout listener objects and fills the field from saved state or the
 * arguments. Editing ends with onApply, from the apply item or the close button, or with
 * onEditCanceled through finishEditing, from navigation, keyboard back or dialog cancel, and each
 * path dismisses the dialog. toolbar, editText, listener and toastShown are package-visible so
 * those listener objects can reach them.
 */
package com.norvenia.stickers.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.norvenia.stickers.R;
import com.norvenia.stickers.view.EditTextBackEvent;
import com.norvenia.stickers.R.layout;

public class EditTextDialogFragment extends BaseDialogFragment {
    public static final String TAG = EditTextDialogFragment.class.getSimpleName();

    Toolbar toolbar;
    EditTextBackEvent editText;
    public EditTextDialogFragment.OnEditListener listener;
    /**
     * Guards the long-text hint toast and is kept across recreation under the mToastShowed state
     * key.
     */
    boolean toastShown = false;

    private final View.OnClickListener closeClickListener = new EditTextDialogFragment$2(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.Theme_Stckr_TextEditor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new EditTextDialogFragment$3(this));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        int back_icon = R.drawable.stckr_ic_back;
        int title = R.string.edit_panel_text;
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.stckr_dialog_content_edit_text, container, false);

        View.OnClickListener listener = new EditTextDialogFragment$4(this);

        Pair<View, Toolbar> toolbarPair;
        // A ToolbarCreator returns the view to insert plus the Toolbar inside it; the fallback
        // inflates stckr_toolbar and sets the icon, listener and title itself.
        if (activity instanceof EditTextDialogFragment.ToolbarCreator) {
            toolbarPair = ((EditTextDialogFragment.ToolbarCreator) activity).createToolbar(content, back_icon, listener, title);
        } else {
            View toolbarView = LayoutInflater.from(content.getContext()).inflate(R.layout.stckr_toolbar, content, false);
            Toolbar toolbar = toolbarView.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(back_icon);
            toolbar.setNavigationOnClickListener(listener);
            toolbar.setTitle(title);
            toolbarPair = Pair.create(toolbarView, toolbar);
        }

        // Index 0 places the toolbar before the rest of the content; toolbar must be assigned
        // here, before the menu, setApplyMenuState and the watchers use it.
        content.addView(toolbarPair.first, 0);
        this.toolbar = toolbarPair.second;

        this.toolbar.inflateMenu(R.menu.stckr_text);
        this.toolbar.setOnMenuItemClickListener(new EditTextDialogFragment$5(this));

        // Keep the dialog toolbar height in sync with the activity toolbar
        final View contentView = activity.findViewById(R.id.toolbar);
        if (contentView != null) {
            final ViewTreeObserver observer = contentView.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new EditTextDialogFragment$6(this, contentView));
            }
        }

        editText = content.findViewById(android.R.id.text1);
        // setFilters replaces any filters declared in the layout with the shared stripping filter.
        editText.setFilters(new InputFilter[]{sanitizeFilter});
        editText.setOnEditTextImeBackListener(new EditTextDialogFragment$7(this, content));

        toastShown = (savedInstanceState != null ? savedInstanceState.getBoolean("mToastShowed") : false);
        Bundle args = getArguments();
        // Saved text takes precedence over the EXTRA_TEXT argument, so edits survive recreation.
        String text = (savedInstanceState != null && savedInstanceState.containsKey(Intent.EXTRA_TEXT) ? savedInstanceState.getString(Intent.EXTRA_TEXT) :
            (args == null ? null : args.getString(Intent.EXTRA_TEXT)));
        // Counts code points of the trimmed text, so null or whitespace-only input gives 0 and
        // leaves the field empty with apply hidden; e.g. "  hi " gives 2.
        int textLen = text == null || text.isEmpty() ? 0 : text.trim().codePointCount(0, text.trim().length());
        boolean menuEnabled = textLen > 0;
        if(menuEnabled) {
            editText.setText(text);
            editText.setSelection(editText.getText().length());
        }
        setApplyMenuState(menuEnabled);

        int maxLines = getResources().getInteger(R.integer.stckr_text_sticker_max_lines);
        // Added after the initial setText, so restoring text neither notifies the listener nor
        // triggers the hint toast.
        editText.addTextChangedListener(new EditTextDialogFragment$8(this, maxLines));

        content.findViewById(android.R.id.closeButton).setOnClickListener(closeClickListener);

        return content;
    }

    final void finishEditing() {
        if (listener != null) {
            listener.onEditCanceled(getArguments());
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when no view was created, so a later onCreateView then falls back to the
        // arguments.
        if (editText != null) {
            outState.putString(Intent.EXTRA_TEXT, editText.getText().toString());
            outState.putBoolean("mToastShowed", toastShown);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finishEditing();
    }

    /**
     * One stateless instance is shared by every fragment.
     */
    private static final InputFilter sanitizeFilter = new EditTextDialogFragment$1();

    private void setApplyMenuState(boolean enabled) {
        // Needs the stckr_text menu already inflated on toolbar, otherwise findItem yields null.
        toolbar.getMenu().findItem(R.id.button_apply).setVisible(enabled);
    }

    public interface OnEditListener {
        void onTextChanged(String text);
        void onApply(Bundle args);
        void onEditCanceled(Bundle args);
    }

    public interface ToolbarCreator {
        Pair<View, Toolbar> createToolbar(ViewGroup root, int backIcon, View.OnClickListener backListener, int title);
    }
}
