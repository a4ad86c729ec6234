package com.norvenia.stickers.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UriHelper {

    public static final Uri defaultUri = Uri.parse("blurred_collage://default");

    public static Uri buildStickerUri(String group, String id) {
        return Uri.parse("sticker://" + group + "/" + id);
    }

    public static boolean isStickerUri(Uri uri) {
        return uri != null && "sticker".equals(uri.getScheme());
    }

    public static boolean isColorUri(Uri uri) {
        return uri != null && "color".equals(uri.getScheme());
    }

    public static boolean isPatternUri(Uri uri) {
        return uri != null && "patterns".equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static Uri resolveUri(Context context, Uri uri) {
        if (!UriHelper.isStickerUri(uri)) {
            return uri;
        }

        // Order matters: the bundled popular and watermark groups win over any remote copy. Next
        // comes an available remote drawable, then the pro remote source, then a downloaded file.
        // If every check fails, the sticker URI is returned unchanged.
        if (UriHelper.isPopularOrWatermarkUri(uri)) {
            return UriHelper.getFullSizeAssetUri(uri);
        }

        if (RemoteResources.isRemoteDrawableAvailable(context, uri)) {
            return RemoteResources.getDrawableUri(context, uri);
        }

        if (StickSettings.isRemoteStickersEnabled(context) && RemoteResources.isGroupAvailable(context, uri.getHost())) {
            return RemoteResources.getProDrawableUri(uri);
        }

        if (StickSettings.isDownloadedStickersEnabled(context)) {
            // getStickerFile creates the group directory but not the file, so this file URI can
            // point at an image that has not been downloaded yet.
            return Uri.fromFile(getStickerFile(context, uri));
        }

        return uri;
    }

    public static Uri getPreviewUri(Context context, Uri uri) {
        if (isPopularOrWatermarkUri(uri)) {
            return Uri.parse("file:///android_asset/sticker/" + uri.getHost() + "/preview/" + uri.getLastPathSegment() + ".png");
        } else {
            // Other groups read previews from the sticker_preview directory, which is created if
            // absent.
            File previewDir = getStickerDir(context, uri.getHost(), true);
            return Uri.fromFile(new File(previewDir,uri.getLastPathSegment() + ".png"));
        }
    }

    private static boolean isSpecialStickerGroup(String group) {
        return "popular".equals(group) || "watermark".equals(group);
    }

    public static boolean isPopularOrWatermarkUri(Uri uri) {
        return uri != null && isSpecialStickerGroup(uri.getHost());
    }

    public static Uri getFullSizeAssetUri(Uri uri) {
        return Uri.parse("file:///android_asset/sticker/" + uri.getHost() + "/1000/" + uri.getLastPathSegment() + ".png");
    }

    private static File getStickerDir(Context context, String group, boolean preview) {
        // Preview and full-size images sit in the sibling directories sticker_preview and sticker
        // under the app files directory, with one subdirectory per group. mkdirs runs on every
        // call, so callers can write into the result directly.
        File result = new File(Utils.getFilesSubDir(context, preview ? "sticker_preview" : "sticker"), group);
        result.mkdirs();
        return result;
    }

    public static File getStickerFile(Context context, Uri uri) {
        File stickerDir = getStickerDir(context, uri.getHost(), false);
        return new File(stickerDir, uri.getLastPathSegment() + ".png");
    }

    public static boolean isStickerAvailable(Context context, String group, String packageName, int stickerCount) {
        // Bundled groups count at once. Next, an installed package for the group, or the group
        // found through packageName, also counts.
        if (isSpecialStickerGroup(group)) return true;

        if (RemoteResources.isGroupPackageInstalled(context, group)) return true;
        if (RemoteResources.hasGroup(context, packageName, group)) return true;

        if (StickSettings.isDownloadedStickersEnabled(context)) {
            boolean result = false;
            if (!UriHelper.isSpecialStickerGroup(group)) {
                File stickerDir = UriHelper.getStickerDir(context, group, false);
                if (stickerDir.exists() && stickerDir.isDirectory()) {
                    String[] stickers = stickerDir.list();
                    // A downloaded group counts only when its directory holds at least
                    // stickerCount entries, so with stickerCount 20 and 19 files it is
                    // unavailable. Previews live in another directory and are not counted here.
                    if (stickers != null && stickers.length >= stickerCount) {
                        result = true;
                    }
                }
            } else {
                result = true;
            }
            if (result) return true;
        }

        return false;
    }

    public static Uri getRemoteUri(Uri uri) {
        // Uses the same group/1000/id.png layout as the full-size asset path, but on a remote
        // host.
        return Uri.parse("http://cdn.example/stickers/" + uri.getHost() + "/1000/" + uri.getLastPathSegment() + ".png");
    }
}
