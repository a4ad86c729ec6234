/*
 * Connects the plus button and the collage view to sticker creation. As loader callbacks it builds
 * a PrepareImageLoader from the request arguments. When results arrive, it shows a toast for each
 * failed entry and posts the creation of image stickers for entries with sticker URIs, focusing
 * only the last one, then refreshes the bottom panel's snapshot. It also animates the plus control
 * in and out, and adds a text sticker while switching the editor mode to TEXT. The owner assigns
 * the public fields before use, and the activity must be set for the loader and for
 * addTextSticker.
 */
package com.norvenia.stickers.editor;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.loaders.PrepareImageLoader;
import com.norvenia.stickers.models.EditorMode;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Iterator;

public class PlusEditor implements LoaderManager.LoaderCallbacks<ArrayList<PrepareImageLoader.ReplacePicture>> {
    public PlusControl plusControl;
    public CollageView collageView;
    public Activity activity;
    public OnTextAddRemovedListener textListener = null;
    public Popups popups;
    public EditorMode editorMode = new EditorMode();
    public View.OnClickListener clickListener;
    public Bundle savedBundle;
    private final Interpolator interpolator = new AccelerateInterpolator();

    @Override
    public final void onLoadFinished(Loader<ArrayList<PrepareImageLoader.ReplacePicture>> loader, ArrayList<PrepareImageLoader.ReplacePicture> list) {
        final CollageView collageView = this.collageView;
        // A finishing or missing activity, or a null result, drops the whole result with no toasts
        // and no stickers.
        if (activity == null || activity.isFinishing() || list == null) {
            return;
        }
        // The saved bundle is cleared as soon as a result is handled, even if every entry fails.
        savedBundle = null;
        final ArrayList<PrepareImageLoader.ReplacePicture> imageUris = new ArrayList<>();
        for (PrepareImageLoader.ReplacePicture bundle : list) {
            if (bundle.error != null) {// Show error
                Log.i("EditorFragment", "ReplaceImageLoader.onLoadFinished result.path == null. Show toast");
                final long freeStorageSpace = Storage.getAvailableSpace();
                // less than about 2 MB of free storage
                final boolean lowFreeSpace = freeStorageSpace < 2000000L;
                // A missing network takes priority over low storage; any other failure with enough
                // free space gives the generic no-image message.
                final int error = bundle.error instanceof PrepareImageLoader.NoInternetException ? R.string.no_connection
                        : lowFreeSpace ? R.string.no_free_space : R.string.error_no_image;
                Utils.showToastRes(activity, error, ToastType.ERROR);
                continue;
            }
            // imageUris decides whether the work is posted, and the posted runnable walks only
            // these entries.
            if (UriHelper.isStickerUri(bundle.uri)) {
                imageUris.add(bundle);
            }
        }
        // Entries without an error whose URI is not a sticker URI are dropped silently; with no
        // sticker entries nothing is posted and the snapshot stays as it was.
        if (!imageUris.isEmpty()) {
            // Posting defers sticker creation to the collage view's UI thread queue, so it runs
            // after this callback returns.
            collageView.post(new Runnable() {
                @Override
                public void run() {
                    final Iterator<PrepareImageLoader.ReplacePicture> iterator = imageUris.iterator();
                    while (iterator.hasNext()) {
                        final PrepareImageLoader.ReplacePicture path = iterator.next();
                        final Bundle params = new Bundle();
                        float imageRelativeSize = -1;
                        // The size is the shorter image side over DisplayDimension.longerSide. For
                        // example, a 600 by 900 image with longerSide 1920 gives 600/1920 =
                        // 0.3125, which putStickerDefaults halves to 0.15625; without a size, the
                        // value -1 makes it use its default.
                        if (path.size != null) {
                            imageRelativeSize = Math.min(path.size.height, path.size.width) / (float) DisplayDimension.longerSide;
                        }
                        final Uri uri = path.uri;
                        putStickerDefaults(params, StickerKind.Image, imageRelativeSize);
                        params.putParcelable("image_uri", uri);
                        // only the last added sticker gets the focus
                        params.putParcelable("state", iterator.hasNext() ? StickerState.Visible : StickerState.Focused);
                        final StickerDrawable sticker = collageView.createSticker(params);
                        collageView.removeStickerInternal(sticker);
                    }
                    // Retaking the bottom panel's snapshot makes the new stickers part of the
                    // state that restoreChanges returns to.
                    if (activity instanceof FragmentActivity) {
                        final Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.bottom_panel);
                        if (fragment instanceof EditPanel) {
                            ((EditPanel) fragment).captureChanges();
                        }
                    }
                }
            });
        }
    }

    public final LoaderManager getLoaderManager() {
        final LoaderManager loaderManager;
        // Only an AppCompatActivity yields a manager; otherwise callers get null and must check
        // for it.
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            loaderManager = LoaderManager.getInstance(appCompatActivity);
        } else {
            loaderManager = null;
        }
        return loaderManager;
    }

    public final void showPlus() {
        // An alpha below 1 means the button is hidden or still animating; a fully visible button
        // is left alone so its animation does not restart.
        if (plusControl != null && plusControl.getAlpha() < 1f) {
            animatePlus(true);
        }
    }

    public final void animatePlus(boolean in) {
        if (plusControl == null) return;
        // Showing first resets alpha and scale to 0 and then grows them to 1 over 600 ms; hiding
        // shrinks them from their current values to 0 over 100 ms. Both use an accelerating curve.
        final int animDuration = in ? 600 : 100;
        if (in) {
            final float scale = in ? 0f : 1f;
            plusControl.setAlpha(scale);
            plusControl.setScaleX(scale);
            plusControl.setScaleY(scale);
        }
        final ViewPropertyAnimator animate = plusControl.animate();
        final float scale = in ? 1.f : 0.f;
        animate.alpha(scale)
                .scaleX(scale).scaleY(scale)
                .setDuration(animDuration)
                .setInterpolator(interpolator).start();
    }

    public final void addTextSticker() {
        if (collageView == null) return;
        // The sticker starts with the add_text string as its text and the default style, and it
        // becomes the focused sticker.
        final TextStickerDrawable sticker = new TextStickerDrawable(activity, activity.getString(R.string.add_text), TextStyle.getDefaultTextStyle());
        collageView.removeStickerInternal(sticker);
        collageView.addSticker(sticker, false);
        collageView.setFocusedSticker(sticker, false);
        collageView.invalidate();
        final EditorMode.Mode mode = EditorMode.Mode.TEXT;
        // Mode and flags change only when the editor is not already in TEXT mode with FLAG_NONE.
        // Otherwise the popups stay as they are.
        if (mode != null && mode != editorMode.getMode() || !editorMode.flagsEquals(EditorMode.FLAG_NONE)) {
            if (mode != null) {
                editorMode.setMode(mode);
            }
            editorMode.setFlags(EditorMode.FLAG_NONE);
            // In TEXT mode the popups are dismissed unless perspective or opacity mode is active,
            // so popups must be set whenever this branch runs.
            switch (editorMode.getMode()) {
                case TEXT: {
                    if (!editorMode.isInPerspectiveMode() && !editorMode.isInOpacityMode()) {
                        popups.dismiss();
                    }
                } /* fall through */
                default: {
                }
            }
        }
    }

    @Override
    public final Loader<ArrayList<PrepareImageLoader.ReplacePicture>> onCreateLoader(int id, Bundle args) {
        // The loader receives the arguments given when the loader was started.
        return new PrepareImageLoader(activity, args);
    }

    @Override
    public final void onLoaderReset(Loader<ArrayList<PrepareImageLoader.ReplacePicture>> loader) {
    }

    public interface PlusEditorProvider {
        PlusEditor getPlusEditor();
    }

    /**
     * Fills a sticker creation Bundle with a centred rectangle in relative coordinates plus
     * default values. A requested size in (0, 1] is halved, and anything else uses 0.30 halved to
     * 0.15. For example, Image with 0.4 gives a half-size of 0.2 and the rectangle (0.3, 0.3, 0.7,
     * 0.7). CroppedImage with -1 gives a half-size of 0.15 around x 0.3, so (0.15, 0.35, 0.45,
     * 0.65), with rotation 10.
     */
    public static void putStickerDefaults(final Bundle params, final StickerKind kind, final float requestedRelativeSize) {
        final float origin = kind == StickerKind.CroppedImage ? 0.3f : 0.5f;
        final float scaleFactor = kind == StickerKind.CroppedImage ? 0.5f : 0.5f;
        final float relativeSize = (requestedRelativeSize > 0 && requestedRelativeSize <= 1)
                ? requestedRelativeSize * scaleFactor
                : 0.30f * scaleFactor;
        final float x1 = origin - relativeSize;
        final float y1 = 0.5f - relativeSize;
        final float x2 = origin + relativeSize;
        final float y2 = 0.5f + relativeSize;
        final RectF rect = new RectF(x1, y1, x2, y2);
        final float rotation = kind == StickerKind.CroppedImage ? 10.f : 0.f;

        params.putParcelable(StickerKind.EXTRA, kind);
        params.putParcelable("rectangle", rect);
        params.putFloat("rotation", rotation);
        params.putFloat("aspect_ratio", -1);
        // Callers may overwrite this default, as onLoadFinished does with Visible or Focused.
        params.putParcelable("state", StickerState.Visible);
        params.putInt("priority", 0);
        params.putLong("last_action_time", 0);
        params.putBoolean("has_focus_border", true);
        params.putInt("fixed_mask", 0);

        // Only cropped images get a crop rectangle, and it covers the whole image from (0, 0) to
        // (1, 1).
        if (kind == StickerKind.CroppedImage) {
            params.putParcelable("crop", new RectF(0, 0, 1, 1));
        }
    }

    public interface OnTextAddRemovedListener {
        void onTextAddedOrRemoved();
    }
}
