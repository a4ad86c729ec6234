/*
 * Edits the collage's focused text sticker through a panel of five buttons: one opens a
 * text-editing dialog, and four open a font, style, color or opacity picker inside the panel's
 * popup container. The popup field records which picker is open. It is saved as an ordinal and
 * reopened in onCreateView. While the dialog is up, hideForEditing hides the panel, highlights the
 * collage's top sticker and may shift the collage container upward; editListener's apply and
 * cancel callbacks undo these steps. Pickers find the sticker through getSelectedTextSticker,
 * which also enables or disables the buttons from the sticker's fixed flags. Each change is
 * written to the sticker and the collage is invalidated.
 */
package com.norvenia.stickers.editor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ListColorPicker;
import com.norvenia.stickers.controls.ListFontPicker;
import com.norvenia.stickers.controls.ListTextStylePicker;
import com.norvenia.stickers.controls.OpacityPicker;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.R.string;
import com.norvenia.stickers.R.id;

public class TextEditPanel extends EditPanel {

    public static final String TAG = TextEditPanel.class.getName();
    /**
     * Shared by both container animations, the upward shift in postPanelScroll and the return to
     * zero after editing, so both moves use the same easing.
     */
    static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * View returned by EditPanel's onCreateView. It is made invisible while the dialog is open and
     * holds the R.id.popup container that pickers are attached to.
     */
    View rootView;

    private ImageView editButton;
    private ImageView fontButton;
    private ImageView styleButton;
    private ImageView colorButton;
    private ImageView opacityButton;

    /**
     * Receives the dialog's callbacks. addNewText sets it on each new dialog, and onCreateView
     * sets it again on a dialog found by tag after recreation, because a recreated fragment does
     * not keep this field.
     */
    private final EditTextDialogFragment.OnEditListener editListener = new EditTextDialogFragment.OnEditListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public final void onTextChanged(String text) {
            // Returns early once Utils.isFragmentDead reports the panel dead, so getString and the
            // activity lookups below are never reached on a detached fragment.
            if (Utils.isFragmentDead(TextEditPanel.this)) return;

            final TextStickerDrawable sticker = getSelectedTextSticker();
            if (sticker != null) {
                // The condition also reassigns text to its trimmed form. For example, "  Hi " is
                // stored as "Hi", while null, "" or "   " become the add_text placeholder, so the
                // sticker never shows blank text during live typing.
                final String value = (text == null || (text = text.trim()).length() == 0) ? getString(R.string.add_text) : text;
                sticker.setText(value);

                if (findCollageView(getActivity()) != null) {
                    findCollageView(getActivity()).invalidate();
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public final void onApply(Bundle extras) {
            if (Utils.isFragmentDead(TextEditPanel.this)) return;

            // Undoes the INVISIBLE state set by hideForEditing.
            rootView.setVisibility(View.VISIBLE);

            final CollageView collageView = findCollageView(getActivity());

            if (collageView != null) {
                collageView.setHighlightTopSticker(false);
                collageView.setActiveCornerEnable(true);
                collageView.invalidate();
            }

            // The container is moved back to zero only in the layouts where hideForEditing could
            // have shifted it, which are portrait or tablet.
            if (isPortraitOrTablet()) {
                View collageViewContainer = getCollageViewContainer();
                if (collageViewContainer != null) {
                    collageViewContainer.animate()
                            .setInterpolator(interpolator)
                            .setDuration(300)
                            .translationY(0)
                            .start();
                }
            }

            // Brings back the plus control that hideForEditing animated away with
            // animatePlus(false).
            PlusEditor plusEditor = findPlusEditor();
            if (plusEditor != null && plusEditor.plusControl != null) {
                plusEditor.animatePlus(true);
            }

            // A sticker still holding the placeholder after apply is removed, so a new text left
            // unedited is not kept. The else branch runs when the dialog was opened with empty
            // text, which addNewText sends for a placeholder sticker, and the text now differs
            // from the placeholder. A null sticker also falls through to that branch, and null
            // extras skip both branches.
            if (getSelectedTextSticker() != null
                    && getString(R.string.add_text).equals(getSelectedTextSticker().getText())
                    && collageView != null) {
                collageView.removeFocusedSticker();
            } else if (extras != null && TextUtils.isEmpty(extras.getString(Intent.EXTRA_TEXT)) &&
                    rootView != null) {
                // Runs captureChanges before the delayed style picker opens.
                captureChanges();
                // wait for the panel to return to its regular state
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isFragmentDead(TextEditPanel.this)) return;

                        // reopen the style picker
                        View stylesButton = rootView.findViewById(R.id.style);
                        // The click goes through clickListener. If popup is already StylePicker,
                        // this click closes the picker instead of opening it.
                        stylesButton.performClick();
                    }
                }, 300);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public final void onEditCanceled(Bundle extras) {
            if (Utils.isFragmentDead(TextEditPanel.this)) return;

            // Repeats onApply's restore steps: visibility, collage highlight, container position
            // and plus control.
            rootView.setVisibility(View.VISIBLE);

            final CollageView collageView = findCollageView(getActivity());
            if (collageView != null) {
                collageView.setHighlightTopSticker(false);
                collageView.setActiveCornerEnable(true);
                collageView.invalidate();
            }

            if (isPortraitOrTablet()) {
                View collageViewContainer = getCollageViewContainer();
                if (collageViewContainer != null) {
                    collageViewContainer.animate()
                            .setInterpolator(interpolator)
                            .setDuration(300)
                            .translationY(0)
                            .start();
                }
            }

            PlusEditor plusEditor = findPlusEditor();
            if (plusEditor != null && plusEditor.plusControl != null) {
                plusEditor.animatePlus(true);
            }

            // These are read under the same two keys that addNewText writes into the dialog's
            // arguments.
            final String text = extras.getString(Intent.EXTRA_TEXT);
            final RectF rect = (RectF) extras.getParcelable("rectangle");

            final TextStickerDrawable sticker = getSelectedTextSticker();

            // Empty text means the editing session began on a placeholder or empty sticker, so
            // cancelling removes that sticker. Otherwise the text and rect are written back, which
            // replaces whatever onTextChanged applied while the user was typing.
            if (TextUtils.isEmpty(text)) {
                if (findCollageView(getActivity()) != null && sticker != null) {
                    findCollageView(getActivity()).removeFocusedSticker();
                    findCollageView(getActivity()).invalidate();
                }
                return;
            }

            if (sticker != null) {
                sticker.setText(text);
                sticker.setRect(rect);

                if (findCollageView(getActivity()) != null) {
                    findCollageView(getActivity()).invalidate();
                }
            }
        }
    };


    /**
     * Picker currently shown in R.id.popup. It is None when no picker is shown, and it is changed
     * only through setPopup and resetPopup outside of state restore.
     */
    TextEditPanel.Popups popup = TextEditPanel.Popups.None;
    /**
     * The edit button opens the dialog and closes any picker. Each picker button toggles: if its
     * picker is the one recorded in popup, the picker closes; otherwise its show method replaces
     * whatever picker is in the container.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Utils.isFragmentDead(TextEditPanel.this)) return;

            final int id = view.getId();
            if (id == android.R.id.edit) {
                addNewText();
                closePopup();
            } else if (id == R.id.font) {
                if (popup == TextEditPanel.Popups.FontPicker) {
                    closePopup();
                } else {
                    showFontPicker();
                }
            } else if (id == R.id.style) {
                if (popup == TextEditPanel.Popups.StylePicker) {
                    closePopup();
                } else {
                    showStylePicker();
                }
            } else if (id == R.id.color) {
                if (popup == TextEditPanel.Popups.ColorPicker) {
                    closePopup();
                } else {
                    showColorPicker();
                }
            } else if (id == R.id.button_opacity) {
                if (popup == TextEditPanel.Popups.OpacityPicker) {
                    closePopup();
                } else {
                    showOpacityPicker();
                }
            }
        }
    };

    @Override
    public final int getTitleRes() {
        return R.string.edit_panel_edit_text;
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.stckr_edit_panel_text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Button lookups below assume the layout from getLayoutRes contains all five ids.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        editButton = rootView.findViewById(android.R.id.edit);
        fontButton = rootView.findViewById(R.id.font);
        styleButton = rootView.findViewById(R.id.style);
        colorButton = rootView.findViewById(R.id.color);
        opacityButton = rootView.findViewById(R.id.button_opacity);

        tintIcon(editButton);
        tintIcon(fontButton);
        tintIcon(styleButton);
        tintIcon(colorButton);
        tintIcon(opacityButton);

        editButton.setOnClickListener(clickListener);
        fontButton.setOnClickListener(clickListener);
        styleButton.setOnClickListener(clickListener);
        colorButton.setOnClickListener(clickListener);
        opacityButton.setOnClickListener(clickListener);

        // The key is missing when the default is -1. Any value outside the enum's ordinal range is
        // ignored, so popup keeps its current value.
        if (savedInstanceState != null) {
            final int oldPopup = savedInstanceState.getInt(TextEditPanel.Popups.EXTRA, -1);
            if (oldPopup >= 0 && oldPopup < TextEditPanel.Popups.values().length) {
                this.popup = TextEditPanel.Popups.values()[oldPopup];
                updatePopupButtons();
            }
        }

        // Reopens the restored picker. When no picker is recorded, an edit dialog that survived
        // recreation gets editListener again, and the panel is hidden as it was before.
        switch (popup) {
            case ColorPicker:
                showColorPicker();
                break;
            case StylePicker:
                showStylePicker();
                break;
            case FontPicker:
                showFontPicker();
                break;
            case OpacityPicker:
                showOpacityPicker();
                break;
            default:
                Fragment f = getChildFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG);
                if (f instanceof EditTextDialogFragment) {
                    ((EditTextDialogFragment) f).listener = editListener;
                    hideForEditing();
                }
        }

        // Only on first creation: a focused sticker still showing the placeholder opens the editor
        // at once. mSavedChanges is cleared before addNewText runs.
        TextStickerDrawable sticker = getSelectedTextSticker();
        if (savedInstanceState == null && sticker != null && getString(R.string.add_text).equals(sticker.getText())) {
            mSavedChanges = null;
            addNewText();
        }

        return rootView;
    }

    // Reopens the text editor for placeholder text and refreshes the open picker
    @Override
    public final void onPanelHidden() {
        if (Utils.isFragmentDead(this)) return;

        TextStickerDrawable sticker = getSelectedTextSticker();
        if (sticker == null) return;

        if (getString(R.string.add_text).equals(sticker.getText())) {
            addNewText();
            closePopup();
            return;
        }

        // A picker is refreshed for the current sticker unless that sticker sets the flag that
        // disables the picker's button in getSelectedTextSticker. The flags are 64 for font, 32
        // for color and opacity, and 128 for style. A disabled picker is dismissed instead.
        switch (popup) {
            case FontPicker:
                if (sticker.hasFixedFlag(64)) {
                    dismissPopup();
                    return;
                }
                showFontPicker();
                return;
            case ColorPicker:
                if (sticker.hasFixedFlag(32)) {
                    dismissPopup();
                    return;
                }
                showColorPicker();
                return;
            case OpacityPicker:
                if (sticker.hasFixedFlag(32)) {
                    dismissPopup();
                    return;
                }
                showOpacityPicker();
                return;
            case StylePicker:
                if (sticker.hasFixedFlag(128)) {
                    dismissPopup();
                    return;
                }
                showStylePicker();
                break;
            default:
                break;
        }
    }

    /**
     * True in portrait, or on a tablet in either orientation. Null resources give false.
     */
    final boolean isPortraitOrTablet() {
        return getResources() != null && (
                !getResources().getBoolean(R.bool.landscape) || getResources().getBoolean(R.bool.stckr_is_tablet)
        );
    }

    /**
     * Inverse of the restore steps in onApply and onEditCanceled. Both callbacks must keep
     * matching this method.
     */
    private void hideForEditing() {
        rootView.setVisibility(View.INVISIBLE);

        final CollageView collageView = findCollageView(getActivity());
        if (collageView != null) {
            collageView.setHighlightTopSticker(true);
            collageView.setActiveCornerEnable(false);
            collageView.invalidate();
        }

        if (isPortraitOrTablet()) {
            postPanelScroll();
        }

        PlusEditor plusEditor = findPlusEditor();
        if (plusEditor != null && plusEditor.plusControl != null) {
            plusEditor.animatePlus(false);
        }
    }

    /**
     * The sticker's bottom edge is converted to window coordinates. If it lies below a marker 15%
     * of the visible height above the visible frame's centre, the container is lifted by the
     * difference. For example: a frame of height 2000 at top 0 puts the marker at 1000-300=700. A
     * collage at window y 100 with padding 50/50 and height 1050 gives an image height of 950. A
     * rect bottom of 0.8 gives y=50+760=810 and stickerY=910, so translationY becomes -210.
     */
    private void postPanelScroll() {
        if (findCollageView(getActivity()) != null)
            findCollageView(getActivity()).post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isFragmentDead(TextEditPanel.this)) return;

                    final TextStickerDrawable sticker = getSelectedTextSticker();
                    final StickersImageView collageView = findCollageView(getActivity());
                    final View collageViewContainer = getCollageViewContainer();

                    if (collageView != null && sticker != null) {

                        // Zoom is reset 500 ms later, after the 300 ms container shift has
                        // finished.
                        collageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Utils.isFragmentDead(TextEditPanel.this)) return;

                                // Put the collage back to the initial position
                                collageView.resetZoom();
                            }
                        }, 500);

                        RectF padding = collageView.getImagePadding();
                        float imageHeight = collageView.getHeight() - padding.top - padding.bottom;
                        // The rect's bottom is treated as a fraction of the image height between
                        // the paddings.
                        float y = padding.top + sticker.getRect().bottom * imageHeight;

                        int[] location = new int[2];
                        collageView.getLocationInWindow(location);
                        float stickerY = location[1] + y;

                        Rect visibleRect = new Rect();
                        collageView.getWindowVisibleDisplayFrame(visibleRect);
                        float animationMarker = visibleRect.centerY() - visibleRect.height() * 0.15f;

                        if (stickerY > animationMarker) {
                            int delta = (int) Math.max(0, stickerY - animationMarker);
                            if(collageViewContainer != null) {
                                collageViewContainer.animate()
                                        .setDuration(300)
                                        .setInterpolator(interpolator)
                                        .translationY(-delta)
                                        .start();
                            }
                        }
                    }
                }
            });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (popup == null) return;
        // The ordinal is stored, and onCreateView range-checks it when reading it back.
        outState.putInt(TextEditPanel.Popups.EXTRA, popup.ordinal());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home is consumed here without any action, so the superclass never sees it.
        if (menuItem.getItemId() == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Placeholder text is passed to the dialog as "" so it opens empty, and onApply and
     * onEditCanceled use that empty value to recognise a new sticker. The rect is passed as a new
     * RectF copy of the sticker's rect. commitAllowingStateLoss lets the dialog be added even
     * after state has been saved.
     */
    final void addNewText() {

        EditTextDialogFragment editText = new EditTextDialogFragment();
        editText.listener = editListener;

        Bundle extras = new Bundle();
        final TextStickerDrawable sticker = getSelectedTextSticker();
        if (sticker != null) {
            String text = sticker.getText();
            extras.putString(Intent.EXTRA_TEXT, getString(R.string.add_text).equals(text) ?
                    "" : text);
            extras.putParcelable("rectangle", new RectF(sticker.getRect()));
        }
        editText.setArguments(extras);

        getChildFragmentManager()
                .beginTransaction()
                .add(editText, EditTextDialogFragment.TAG)
                .commitAllowingStateLoss();

        hideForEditing();
    }

    /**
     * popup holds a single value, so at most one button is shown as checked.
     */
    private void updatePopupButtons() {
        setCheckedState(this.fontButton, popup == TextEditPanel.Popups.FontPicker);
        setCheckedState(this.styleButton, popup == TextEditPanel.Popups.StylePicker);
        setCheckedState(this.colorButton, popup == TextEditPanel.Popups.ColorPicker);
        setCheckedState(this.opacityButton, popup == TextEditPanel.Popups.OpacityPicker);
    }

    /**
     * Does nothing without an activity. In that case the callers still record the picker in popup.
     */
    private void showPopup(View popup) {
        if (getActivity() == null) return;

        ViewGroup popupContent = rootView.findViewById(R.id.popup);
        attachPanelView(popupContent, popup);
    }

    public final void closePopup() {
        dismissPopup();
    }

    /**
     * Clears the container and sets popup to None. closePopup simply delegates here.
     */
    private void dismissPopup() {
        ViewGroup popupContainer = rootView.findViewById(R.id.popup);
        clearContainer(popupContainer);
        resetPopup();
    }

    private void setPopup(TextEditPanel.Popups popup) {
        this.popup = popup;
        updatePopupButtons();
    }

    private void resetPopup() {
        this.popup = TextEditPanel.Popups.None;
        updatePopupButtons();
    }

    /**
     * Palette colors are offered unless the sticker's style disables them. A null style counts as
     * enabled. The listener keeps the sticker found when the picker opened, unlike the font and
     * style listeners, which look it up on every change.
     */
    final void showColorPicker() {
        final TextStickerDrawable drawable = getSelectedTextSticker();
        if (drawable == null) return;

        final int color = drawable.color;
        final TextStyle style = drawable.style;

        final ListColorPicker colorPicker = new ListColorPicker(getContext(), color,
                (style == null || style.isPaletteColorEnabled()));

        colorPicker.setOnColorChangeListener(new ListColorPicker.OnColorChangedListener() {
            @Override
            public final void onColorChanged(int color) {
                drawable.setColor(color);

                if (findCollageView(getActivity()) != null) {
                    findCollageView(getActivity()).invalidate();
                }
            }
        });

        showPopup(colorPicker);
        setPopup(TextEditPanel.Popups.ColorPicker);
    }

    final void showOpacityPicker() {
        final TextStickerDrawable drawable = getSelectedTextSticker();
        if (drawable == null) return;

        final int color = drawable.color;
        final int opacity = OpacityPicker.getAlpha(color);
        final int initialColor = color;

        final OpacityPicker opacityPicker = new OpacityPicker(getContext());
        opacityPicker.setOnColorChangeListener(new OpacityPicker.OnOpacityChangedListener() {
            @Override
            public final void onOpacityChanged(int opacity) {
                // The OR forces the alpha byte of the original color to 0xFF before the chosen
                // opacity is applied. For example, 0x80FF0000 becomes 0xFFFF0000, so the previous
                // alpha has no effect on the result.
                int color = OpacityPicker.withAlpha(0xFF << 24 | initialColor, opacity);

                drawable.setColor(color);

                if (findCollageView(getActivity()) != null) {
                    findCollageView(getActivity()).invalidate();
                }
            }
        });
        opacityPicker.setAlpha(opacity);

        showPopup(opacityPicker);
        setPopup(TextEditPanel.Popups.OpacityPicker);
    }

    /**
     * Besides returning the sticker, this sets each button's enabled state from the sticker's
     * fixed flags: 16 for edit, 64 for font, 128 for style, and 32 for both color and opacity. It
     * returns null when the panel is dead, the collage is missing or the focused sticker is not
     * text, and then it leaves the buttons unchanged.
     */
    final TextStickerDrawable getSelectedTextSticker() {
        if (Utils.isFragmentDead(this)) return null;

        final CollageView collageView = findCollageView(getActivity());
        if (collageView != null) {
            final StickerDrawable drawable = collageView.getFocusedSticker();
            if (drawable instanceof TextStickerDrawable) {
                editButton.setEnabled(!drawable.hasFixedFlag(16));
                fontButton.setEnabled(!drawable.hasFixedFlag(64));
                styleButton.setEnabled(!drawable.hasFixedFlag(128));
                colorButton.setEnabled(!drawable.hasFixedFlag(32));
                opacityButton.setEnabled(!drawable.hasFixedFlag(32));
                return (TextStickerDrawable) drawable;
            }
        }

        return null;
    }

    final void showFontPicker() {
        TextStickerDrawable currentSticker = getSelectedTextSticker();
        // With no sticker selected, the picker is still built, using the literal
        // "INVALID_TYPEFACE_ID" as its font name.
        String fontName = (currentSticker == null) ? "INVALID_TYPEFACE_ID" : currentSticker.fontName;
        final ListFontPicker fontPicker = new ListFontPicker(getContext(), fontName);
        fontPicker.setOnFontChangeListener(new ListFontPicker.OnFontChangedListener() {
            @Override
            public final void onFontChanged(String fontName) {
                // The sticker is looked up again on every change, so the font goes to whichever
                // text sticker is focused at that moment.
                TextStickerDrawable sticker = getSelectedTextSticker();
                if (sticker != null) {
                    sticker.setFontName(fontName);

                    if (findCollageView(getActivity()) != null) {
                        findCollageView(getActivity()).invalidate();
                    }
                }
            }
        });

        showPopup(fontPicker);
        setPopup(TextEditPanel.Popups.FontPicker);
    }

    final void showStylePicker() {
        TextStickerDrawable currentSticker = getSelectedTextSticker();
        // Falls back to the default style when no text sticker is focused.
        final TextStyle style = (currentSticker == null) ?
                TextStyle.getDefaultTextStyle() : currentSticker.style;

        final ListTextStylePicker stylePicker = new ListTextStylePicker(getContext(), style);
        stylePicker.setOnStyleChangedListener(new ListTextStylePicker.OnStyleChangedListener() {
            @Override
            public final void onStyleChanged(TextStyle style) {
                TextStickerDrawable sticker = getSelectedTextSticker();
                if (sticker != null) {
                    sticker.setStyle(style);

                    if (findCollageView(getActivity()) != null) {
                        findCollageView(getActivity()).invalidate();
                    }
                }
            }
        });

        showPopup(stylePicker);
        setPopup(TextEditPanel.Popups.StylePicker);
    }

    /**
     * The picker open under the panel.
     */
    enum Popups {
        /**
         * Ordinals are saved in instance state, so reordering or inserting constants changes which
         * picker is reopened after recreation.
         */
        None,
        FontPicker,
        StylePicker,
        ColorPicker,
        OpacityPicker;

        /**
         * Key of the open picker's ordinal in the saved state.
         */
        static final String EXTRA = "text_edit_popup";
    }
}
