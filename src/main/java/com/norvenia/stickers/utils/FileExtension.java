/*
 * Derives file extensions from URLs and URIs through MimeTypeMap and classifies media types.
 * getExtension and its variants return extensions without a dot. resolveExtension instead returns
 * one of four dotted suffixes, and hasMediaExtension checks for those dotted, lowercase suffixes.
 */
package com.norvenia.stickers.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import okhttp3.MediaType;

public class FileExtension {

    public static String getExtensionFromUrl(String mimeUrl) {
        return MimeTypeMap.getFileExtensionFromUrl(mimeUrl);
    }

    public static String getExtension(Uri uri) {
        // A null uri gives an empty extension instead of an exception.
        if (uri == null) return "";
        String mimeUrl = uri.toString();
        return MimeTypeMap.getFileExtensionFromUrl(mimeUrl);
    }

    /**
     * Checks gif, then mp4, then png, each matching either the media subtype or the URI extension,
     * and defaults to .jpg. Example: subtype png with a URI ending in .gif resolves to .gif
     * because gif is tested first. A null uri together with a null mediaType gives .jpg.
     */
    public static String resolveExtension(Uri fileUri, MediaType mediaType) {
        String mediaSubtype = (mediaType != null) ? mediaType.subtype() : null;
        String extension = FileExtension.getExtension(fileUri).toLowerCase();

        if ("gif".equalsIgnoreCase(mediaSubtype) || "gif".equalsIgnoreCase(extension)) {
            extension = ".gif";
        } else if ("mp4".equalsIgnoreCase(mediaSubtype) || "mp4".equalsIgnoreCase(extension)) {
            extension = ".mp4";
        } else if ("png".equalsIgnoreCase(mediaSubtype) || "png".equalsIgnoreCase(extension)) {
            extension = ".png";
        } else {
            extension = ".jpg";
        }
        return extension;
    }


    public static String getExtensionOrDefault(String mimeUrl, String defaultValue) {
        String extension = getExtensionFromUrl(mimeUrl);
        return TextUtils.isEmpty(extension) ? defaultValue : extension;
    }

    public static String getUriExtensionOrDefault(Uri uri, String defaultValue) {
        String extension = getExtension(uri);
        return TextUtils.isEmpty(extension) ? defaultValue : extension;
    }

    public static boolean isMp4(String extension) {
        return "mp4".equalsIgnoreCase(extension);
    }

    public static boolean isGif(String extension) {
        return "gif".equalsIgnoreCase(extension);
    }

    /**
     * Videos are MP4 files, the one video format results come in.
     */
    public static boolean isVideo(String extension) {
        return isMp4(extension);
    }

    /**
     * Animated images are GIF files.
     */
    public static boolean isAnimatedImage(String extension) {
        return isGif(extension);
    }

    /**
     * Matching is case-sensitive, so a path ending in .JPG returns false.
     */
    public static boolean hasMediaExtension(String pathOrUrl) {
        return pathOrUrl != null && (
                pathOrUrl.endsWith(".jpg") || pathOrUrl.endsWith(".gif") || pathOrUrl.endsWith(".mp4") || pathOrUrl.endsWith(".png")
        );
    }
}
