/*
 * Turns color and pattern URIs into drawables. createDrawable picks the drawable by scheme: a
 * color URI's host is read as a hex color, with host "0" meaning transparent, and wrapped in
 * AdjustColorDrawable. A pattern URI's host names a drawable resource, which is tiled in both
 * directions and wrapped in PatternDrawable. Any other URI yields null. createLayoutDrawable then
 * sizes the result to the layout.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;

import com.norvenia.stickers.controls.AdjustColorDrawable;
import com.norvenia.stickers.controls.PatternDrawable;
import com.norvenia.stickers.models.Layout;

public class TileDrawable {

    public static Drawable createLayoutDrawable(Context context, Uri uri, Layout layout) {
        // The URI must be a color or pattern URI, because createDrawable returns null otherwise
        // and the setBounds call below needs a drawable.
        Drawable drawable = createDrawable(context, uri);

        drawable.setBounds(0, 0, layout.getSize().width, layout.getSize().height);

        // A PaintDrawable also gets its intrinsic size set, so callers that ask for intrinsic
        // width and height see the layout size.
        if (drawable instanceof PaintDrawable) {
            PaintDrawable paint = (PaintDrawable) drawable;
            paint.setIntrinsicWidth(layout.getSize().width);
            paint.setIntrinsicHeight(layout.getSize().height);
        }
        return drawable;
    }

    public static Drawable createDrawable(Context context, Uri uri) {
        Resources res = context.getResources();

        Drawable result = null;

        if (UriHelper.isColorUri(uri)) {
            int color = (isTransparentColor(uri)) ? Color.TRANSPARENT : Color.parseColor("#" + uri.getHost());
            result = new AdjustColorDrawable(color);
        } else if (UriHelper.isPatternUri(uri)) {
            String patternName = uri.getHost();
            int drawableId = Utils.getDrawableId(context, patternName);

            // getDrawableId throws NotFoundException for an unknown name, and the cast requires
            // the resource to be a bitmap, which tiling needs.
            BitmapDrawable pattern = (BitmapDrawable) res.getDrawable(drawableId);
            pattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            result = new PatternDrawable(patternName, pattern);
        }

        return result;
    }

    private static boolean isTransparentColor(Uri uri) {
        return UriHelper.isColorUri(uri) && "0".equals(uri.getHost());
    }
}
