/*
 * Prepares a list of sticker pictures on a background thread. For each uri from the arguments
 * bundle it records the image size, downloads a local copy first when one is needed, and asks
 * Glide to preload the image. The result is held in the pictures field: onStartLoading re-delivers
 * it and starts a new load only when content changed or nothing is held yet, and onReset drops it.
 * Failures are not thrown to the caller but stored in each ReplacePicture's error field.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import com.norvenia.stickers.models.Size;

public class PrepareImageLoader extends AsyncTaskLoader<ArrayList<PrepareImageLoader.ReplacePicture>> {
    private Retake.ActionType actionType;
    private ArrayList<PrepareImageLoader.ReplacePicture> pictures;
    private Retake.TargetType targetType;
    private ArrayList<Uri> uris;
    final String logTag = "ReplaceImageLoader";

    /**
     * Reads the target and action types as ints, plus the uri list; with a null bundle all three
     * stay null, and buildPictures needs a non-null uri list.
     */
    public PrepareImageLoader(Context context, Bundle args) {
        super(context);
        if (args != null) {
            this.targetType = Retake.TargetType.fromInt(args.getInt("EXTRA_TARGET_TYPE"));
            this.actionType = Retake.ActionType.fromInt(args.getInt("EXTRA_ACTION_TYPE"));
            this.uris = args.getParcelableArrayList("load_uri");
        }
    }

    /**
     * Errors from Glide are printed and swallowed, so a failed preload does not fail the load.
     */
    private void preloadUri(Uri uri) {
        Uri resolvedUri = UriHelper.resolveUri(this.getContext(), uri);
        try {
            Glide.with(this.getContext()).load(resolvedUri).preload();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each ReplacePicture is added to the list before its uri is checked, so a failing entry is
     * still returned with its error set.
     */
    private ArrayList<PrepareImageLoader.ReplacePicture> buildPictures() {
        ArrayList<PrepareImageLoader.ReplacePicture> arrayList = new ArrayList<>(this.uris.size());
        Iterator<Uri> it = this.uris.iterator();
        while (it.hasNext()) {
            Uri next = it.next();
            PrepareImageLoader.ReplacePicture replacePicture = new PrepareImageLoader.ReplacePicture(next, this.actionType, this.targetType);
            arrayList.add(replacePicture);
            // A non-sticker uri, or a missing network when a download is needed, ends the loop, so
            // later uris get no entry and the list can be shorter than uris.
            if (!UriHelper.isStickerUri(next)) {
                replacePicture.error = new IOException("Unknown uri");
                break;
            } else if (UriHelper.isPopularOrWatermarkUri(next)) {
                replacePicture.size = BitmapUtils.getAssetImageSize(this.getContext(), UriHelper.getFullSizeAssetUri(next));
                preloadUri(next);
            } else {
                Uri resolvedUri = UriHelper.resolveUri(this.getContext(), next);
                // For resource-scheme uris a failed size read is only printed, which leaves size
                // null without setting error.
                if ("android.resource".equals(resolvedUri.getScheme())) {
                    try {
                        replacePicture.size = BitmapUtils.getResourceImageSize(this.getContext(), resolvedUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    preloadUri(next);
                } else if (!StickSettings.isDownloadEnabled(this.getContext())) {
                    replacePicture.error = new IOException("Unknown uri");
                } else {
                    File stickerFile = UriHelper.getStickerFile(this.getContext(), next);
                    try {
                        // Download again when there is no usable local copy
                        if (!stickerFile.exists() || stickerFile.length() < 1000) {
                            if (!Utils.isNetworkConnected(this.getContext())) {
                                replacePicture.error = new PrepareImageLoader.NoInternetException();
                                break;
                            }
                            Uri remoteUri = UriHelper.getRemoteUri(next);
                            Utils.copyStreamToFile(new BufferedInputStream(new URL(remoteUri.toString()).openStream(), 8192), stickerFile);
                            preloadUri(next);
                        }
                        // The size is read from the local file whether it was just downloaded or
                        // was already present.
                        replacePicture.size = BitmapUtils.getImageSizeFromPath(stickerFile.getAbsolutePath());
                        if (replacePicture.size == null || replacePicture.size.height <= 0 || replacePicture.size.height <= 0) {
                            throw new Exception("DecodeBitmapSize is negative");
                        }
                    } catch (Throwable th) {
                        // Any failure in the download or the size check deletes the local file, so
                        // the next load finds no file and downloads again, and the Throwable is
                        // kept as the picture's error.
                        Storage.deleteAsync(stickerFile);
                        replacePicture.error = th;
                    }
                }
            }
        }
        return arrayList;
    }

    @Override
    public final void onReset() {
        super.onReset();
        this.pictures = null;
    }

    @Override
    public final void onStartLoading() {
        ArrayList<PrepareImageLoader.ReplacePicture> arrayList = this.pictures;
        if (arrayList != null) {
            setPictures(arrayList);
        }
        // Example: a held list with no content change is only re-delivered, while a first start
        // with pictures null calls forceLoad.
        if (takeContentChanged() || this.pictures == null) {
            forceLoad();
        }
    }

    /**
     * A running load is not cancelled on stop; setPictures keeps its result, and onStartLoading
     * delivers it after a restart.
     */
    @Override
    public final void onStopLoading() {
    }

    @Override
    public final ArrayList<PrepareImageLoader.ReplacePicture> loadInBackground() {
        return buildPictures();
    }

    @Override
    public final void deliverResult(ArrayList<PrepareImageLoader.ReplacePicture> arrayList) {
        setPictures(arrayList);
    }

    private void setPictures(ArrayList<PrepareImageLoader.ReplacePicture> arrayList) {
        // When the loader is reset the result is dropped and not kept.

        if (this.isReset()) {
            return;
        }
        // The list is stored even while stopped, so onStartLoading can re-deliver it later.
        this.pictures = arrayList;
        if (this.isStarted()) {
            super.deliverResult(arrayList);
        }
    }

    /**
     * A sticker could not be fetched because there is no network connection.
     */
    public static class NoInternetException extends IOException {
        public NoInternetException() {
            super("No internet connection");
        }
    }

    /**
     * Result for one uri: size is set on success and error on failure, and both can be null, as
     * with a resource whose size read failed.
     */
    public static class ReplacePicture {
        public final Retake.ActionType actionType;
        public final Retake.TargetType targetType;
        public final Uri uri;
        public Throwable error = null;
        public Size size = null;

        ReplacePicture(Uri uri, Retake.ActionType retake$ActionType, Retake.TargetType retake$TargetType) {
            this.uri = uri;
            this.actionType = retake$ActionType;
            this.targetType = retake$TargetType;
        }
    }
}
