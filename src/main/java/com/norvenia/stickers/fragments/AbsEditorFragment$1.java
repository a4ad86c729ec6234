/*
 * Reacts to sticker events from the collage view for the editor fragment, keeping its bottom
 * panel, popups, plus icon and text hooks in step with what the user touches. Every handler reads
 * and writes the fragment's fields directly (collageView, editor, skipBackStackHandling), and
 * three of the five stop once fragmentDead is set. Panel swaps go through the child manager's
 * R.id.bottom_panel slot, and plus icon refreshes are queued with postMainPlusImageUpdate rather
 * than done inline.
 */
package com.norvenia.stickers.fragments;

import android.net.Uri;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Sticker;
import com.norvenia.stickers.editor.TextEditPanel;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UriHelper;

import java.util.Iterator;

class AbsEditorFragment$1 implements StickersImageView.OnStickerStateChangeListener {
    final AbsEditorFragment fragment;

    AbsEditorFragment$1(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStickerSelected(StickerDrawable sticker) {
        // The sticker is removed from the collage and its state set to Visible before saveState is
        // taken for the undo popup; text stickers fire onTextStickerAdded before the removal and
        // the editor's textListener after it.
        boolean isText = sticker instanceof TextStickerDrawable;
        if (isText) {
            this.fragment.onTextStickerAdded();
        }
        this.fragment.collageView.removeSticker(sticker);
        sticker.setStickerState(StickerState.Visible);
        PlusEditor editor = this.fragment.editor;
        editor.popups.showUndo(sticker.saveState());
        editor.collageView.invalidate();
        // Deletion analytics are logged only for image stickers whose Uri UriHelper recognises as
        // a sticker Uri.
        if(sticker instanceof ImageStickerDrawable) {
            Uri uri = ((ImageStickerDrawable) sticker).getImageUri();
            if (UriHelper.isStickerUri(uri))
                AnalyticsHelper.logStickerDeleted(editor.activity, uri);
        }

        if (isText && editor.textListener != null) {
            editor.textListener.onTextAddedOrRemoved();
        }
    }

    @Override
    public void onStickerDeleted(StickerDrawable deselectedSticker, boolean animate) {
        if (fragment.fragmentDead) return;
        // Rotate mode is cleared on the drawable so it does not carry over to the sticker's next
        // selection.
        if (deselectedSticker instanceof ImageStickerDrawable) {
            ImageStickerDrawable drawable = (ImageStickerDrawable) deselectedSticker;
            if (drawable.rotateMode) {
                drawable.rotateMode = false;
            }
        }
        // Text length is reported only when animate is false.
        if (deselectedSticker instanceof TextStickerDrawable && !animate) {
            this.fragment.onTextLengthChanged(((TextStickerDrawable) deselectedSticker).getText().length());
        }
    }

    @Override
    public void onSelectionCleared() {
        if (fragment.fragmentDead) return;
        FragmentManager manager = this.fragment.getChildFragmentManager();
        if (manager != null) {
            Fragment panel = manager.findFragmentById(R.id.bottom_panel);
            // Only sticker and text panels are replaced with the empty panel; any other panel
            // stays, but the plus icon update is queued either way.
            if (panel instanceof Sticker
                    || panel instanceof TextEditPanel) {
                this.fragment.resetBottomPanel();
            }
            this.fragment.postMainPlusImageUpdate();
        }
    }

    @Override
    public void onStickerStateChanged(StickerDrawable sticker, boolean animate) {
        // Zoom reset and the text hook run before the fragmentDead check, so they happen even
        // after the fragment is gone.
        if (this.fragment.collageView.isZoomed()) {
            this.fragment.collageView.resetZoom();
        }
        boolean isText = sticker instanceof TextStickerDrawable;
        if (isText && !animate) {
            this.fragment.onTextStickerDeselected();
        }
        if (fragment.fragmentDead) return;

        FragmentManager manager = this.fragment.getChildFragmentManager();
        if (manager != null) {
            Fragment panel = manager.findFragmentById(R.id.bottom_panel);
            // Plain image stickers (cropped ones excluded) get a Sticker panel and text stickers a
            // TextEditPanel unless that panel type is already shown; otherwise the current
            // EditPanel is told it was hidden.
            if (sticker instanceof ImageStickerDrawable
                    && !(sticker instanceof CroppedImageStickerDrawable)
                    && !(panel instanceof Sticker)) {
                // The flag makes the back-stack listener skip the next change it sees and reset
                // the flag, so the pop below does not run its focus-clearing and cancel handling.
                this.fragment.skipBackStackHandling = true;
                manager.popBackStackImmediate();
                this.fragment.showBottomPanel(new Sticker());
            } else if (isText
                    && !(panel instanceof TextEditPanel)) {
                this.fragment.skipBackStackHandling = true;
                manager.popBackStackImmediate();
                this.fragment.showBottomPanel(new TextEditPanel());
            } else if (panel instanceof EditPanel) {
                ((EditPanel) panel).onPanelHidden();
            }
            this.fragment.postMainPlusImageUpdate();
            this.fragment.hidePopups();
        }
    }

    @Override
    public void onStickerDoubleTap(MotionEvent e) {
        StickersImageView view = this.fragment.collageView;
        float x = e.getX();
        float y = e.getY();
        // topmost selectable sticker under the touch point, cropped images excluded
        StickerDrawable sd = null;
        // Descending order checks the last stickers in the collection first and stops at the first
        // focusable hit.
        if (!view.stickers.isEmpty()) {
            Iterator<StickerDrawable> iterator = view.stickers.descendingIterator();
            while (iterator.hasNext()) {
                StickerDrawable candidate = iterator.next();
                if (!(candidate instanceof CroppedImageStickerDrawable) && candidate.isFocusable()
                        && candidate.containsPoint(x, y, view.getDisplayMatrix(false))) {
                    sd = candidate;
                    break;
                }
            }
        }
        // A hit takes focus without animation; a miss falls back to double-tap zoom only when zoom
        // is enabled.
        if (sd != null) {
            this.fragment.collageView.setFocusedSticker(sd, false);
            this.fragment.collageView.invalidate();
        } else if (this.fragment.collageView.zoomEnabled) {
            this.fragment.collageView.onDoubleTapZoom(e);
        }
    }
}
