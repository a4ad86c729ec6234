package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeUtils {

    /**
     * The file extension for the uri's MIME type, e.g. "png" or "jpg"; for a file uri the
     * extension of its name. Null when it can't be told.
     */
    public static String getMimeExtension(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = resolver.getType(uri);
            return type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension == null || extension.isEmpty() ? null : extension.toLowerCase(Locale.US);
    }
}
