package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The view that shows a result image with its stickers, as used by the editor and the result
 * screens. The members here name, for those screens, what StickersImageView does.
 */
public class CollageView extends StickersImageView {

    /**
     * Set when the screen loads fresh content: the state saved with the view is then not restored.
     */
    public boolean ignoreRestoredState;

    public CollageView(Context context) {
        super(context);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The editor state with the image to show put in.
     */
    public static Bundle stateFromBundle(Bundle state, Uri imageUri) {
        return putImageUri(state, imageUri);
    }

    /**
     * A collage state holding only the given saved stickers, in the "stickers" list the view
     * restores from; null when there are none.
     */
    public static Bundle packStickers(ArrayList<Bundle> stickers) {
        if (stickers == null || stickers.isEmpty()) {
            return null;
        }
        Bundle state = new Bundle();
        state.putParcelableArrayList("stickers", new ArrayList<>(stickers));
        return state;
    }

    /**
     * The saved states of the stickers on the given view, the "stickers" list packStickers takes
     * back; null without a view or stickers.
     */
    public static ArrayList<Bundle> getStickersFrom(CollageView view) {
        if (view == null) {
            return null;
        }
        Bundle state = new Bundle();
        view.saveStateToBundle(state);
        return state.getParcelableArrayList("stickers");
    }

    /**
     * True when a collage state holds at least one sticker.
     */
    public static boolean hasStickers(Bundle collageState) {
        if (collageState == null) {
            return false;
        }
        ArrayList<Bundle> stickers = collageState.getParcelableArrayList("stickers");
        return stickers != null && !stickers.isEmpty();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (ignoreRestoredState && state instanceof Bundle) {
            // Only the View's own state is restored.
            Bundle parentOnly = new Bundle();
            parentOnly.putParcelable("parent", ((Bundle) state).getParcelable("parent"));
            super.onRestoreInstanceState(parentOnly);
            return;
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Width over height of the image; -1 while no image size is known.
     */
    public float getRatio() {
        return imageWidth > 0 && imageHeight > 0 ? (float) imageWidth / imageHeight : -1f;
    }

    public WatermarkStickerDrawable getWatermarkSticker() {
        return WatermarkStickerDrawable.findWatermark(new ArrayList<StickerDrawable>(stickers));
    }

    public void setStickersEnabled(boolean enabled) {
        setStickersInteractive(enabled);
    }

    public void setEditable(boolean editable) {
        setCellEditable(editable);
    }

    public void toggleZoom(MotionEvent e) {
        onDoubleTapZoom(e);
    }

    public void resetSelection(boolean setNewFocus, boolean causedByPlusButton) {
        clearFocus(setNewFocus, causedByPlusButton);
    }

    public void saveState(Bundle bundle) {
        saveStateToBundle(bundle);
    }

    public void restoreCollage(Bundle bundle) {
        restoreState(bundle);
    }

    public void loadFromBundle(Bundle bundle) {
        restoreState(bundle);
    }

    public void clear() {
        clearStickers();
    }

    /**
     * Keeps the plus control at the image's bottom-right corner.
     */
    public void attachPlusControl(View plusControl) {
        attachFab(plusControl);
    }

    /**
     * Keeps a floating button at the image's bottom-right corner: the button follows the image
     * padding as the image is laid out.
     */
    public void attachFab(final View fab) {
        setOnImagePaddingChangeListener(new StickersImageView.OnImagePaddingChangeListener() {
            @Override
            public void onPaddingChanged(View view, RectF padding) {
                fab.setTranslationX(-padding.right);
                fab.setTranslationY(-padding.bottom);
            }
        });
    }
}
