/*
 * Holds one input image for a processing request: the source and processed image URIs, an optional
 * crop rect, rotation and flip, which XmlBuilder turns into an image_url element. The constructor
 * rejects a non-empty imageUri that is not a valid URL.
 */
package com.norvenia.photo.opeapi;

import android.graphics.RectF;
import android.net.Uri;
import android.webkit.URLUtil;

import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;

public class ImageProcessModel {
    public final SizedImageUri sourceImage;
    // Can be null
    public final SizedImageUri imageUri;
    public final RectF rect;
    public Integer rotation;
    public int flip;

    public ImageProcessModel(SizedImageUri sourceImage, SizedImageUri imageUri, RectF rect, Integer rotation, int flip) {
        // A null or empty imageUri passes; an invalid one throws, quoting at most its first 100
        // characters, so a 150-character path shows 100 plus "...".
        if(imageUri != null && !Utils.isUriEmpty(imageUri.uri) && !URLUtil.isValidUrl(imageUri.uri.toString())) {
            String path = imageUri.uri.toString();
            path = path.length() > 100 ? path.substring(0, 100) + "..." : path;
            throw new IllegalArgumentException("'" + path + "' is not a valid uri");
        }
        this.sourceImage = sourceImage;
        this.imageUri = imageUri;
        this.rect = rect;
        this.rotation = rotation;
        this.flip = flip;
    }

    public final Uri getUri() {
        return imageUri == null ? null : imageUri.uri;
    }
}
