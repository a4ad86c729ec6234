/*
 * Draws a decorative border around a target rectangle using the edge, corner and pattern bitmaps
 * held by a FrameSource. The constructor picks a base and a maximum border size from the frame id,
 * and setRatio chooses a point between them. draw then scales the canvas so the target's shorter
 * side spans 10000 divided by that size in bitmap pixels, which keeps the border's thickness
 * proportional to the target. In that space it strokes the pattern first, then the tiled edges
 * between the corners, then the corners on top. The bounds rectangle, matrix and paint are reused
 * on every draw call.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norvenia.stickers.utils.IAsyncImageLoader;

public class CollageFrame
{
    /**
     * Index 0 holds null and each other slot holds a frame id string.
     */
    public static final String[] frameNames = new String[]{
            null,
            "frame3",
            "frame5",
            "frame9",
            "frame10",
            "frame11",
            "frame12",
            "frame13",
            "frame14",
            "frame18",
            "frame19",
            "frame21",
            "frame24",
            "frame27",
    };

    public final String frameId;
    public FrameSource source;
    /**
     * Position between baseSize (0) and maxSize (1), left at 0.5 until setRatio is called.
     */
    private float ratio = 0.5f;
    private final float baseSize, maxSize;
    private int alpha = 255;
    private RectF bounds = new RectF();
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();

    public CollageFrame(Context context, String frameId, IAsyncImageLoader loader)
    {
        this.frameId = frameId;
        source = new FrameSource(context, frameId, loader);
        // These sizes act as divisors in draw, so a larger value gives a thicker border: frame8
        // and frame13 start at 2.7, frame15 at 6.435, frame19 at 5.19 and every other id at 3.53.
        this.baseSize = "frame8".equals(frameId) || "frame13".equals(frameId) ? 2.7f : "frame15".equals(frameId) ? 6.435f : "frame19".equals(frameId) ? 5.19f : 3.53f;
        this.maxSize = "frame8".equals(frameId) || "frame13".equals(frameId) ? 7.68f : 11f;
    }

    public final void setRatio(float ratio)
    {
        // Float.MIN_VALUE acts as an unset marker and restores the 0.5 default; any other value,
        // including one outside 0..1, is stored as given.
        if (ratio == Float.MIN_VALUE) ratio = 0.5f;
        this.ratio = ratio;
    }

    private float currentSize()
    {
        // Linear interpolation: with the default 3.53..11 range, ratio 0.5 gives 3.53 + 7.47 * 0.5
        // = 7.265.
        return baseSize + (maxSize - baseSize) * ratio;
    }

    public final void setAlpha(int alpha)
    {
        // Out-of-range alpha falls back to fully opaque instead of being clamped, so -1 and 300
        // both become 255.
        if (alpha < 0 || alpha > 255) alpha = 255;
        this.alpha = alpha;
    }

    public final void draw(Canvas canvas, RectF target)
    {
        if (source == null)
        {
            return;
        }

        canvas.save();
        // bounds serves as scratch space, so no outer rectangle is allocated per draw.
        final RectF src = bounds;
        src.set(target);

        final float srcS = Math.min(src.width(), src.height());
        // k maps the shorter side to 10000 units; dividing by the current size below makes it
        // 10000 / currentSize.
        final float k = 10000f / srcS;

        final float currentSize = currentSize();
        final float scale = k / currentSize;
        matrix.reset();
        // Scaling the rectangle up and the canvas down by the same factor, both around the origin,
        // keeps the drawing at the target's screen position while bitmaps are drawn at native
        // pixel size. Example: a 500x1000 target with size 7.265 gives k = 20 and scale about
        // 2.753, so the shorter side becomes about 1376 units.
        matrix.setScale(scale, scale);
        matrix.mapRect(src);

        final float unscale = 1.f / scale;
        canvas.scale(unscale, unscale);

        paint.setAlpha(alpha);

        if (source.patternBitmap != null)
        {
            final RectF inner = new RectF(src);
            // The stroke is centred on the rectangle's edge and is as wide as the pattern, so
            // insetting by half that width keeps the whole stroke inside src.
            inner.inset(source.patternBitmap.getWidth()/2f, source.patternBitmap.getWidth()/2f);
            source.patternPaint.setAlpha(alpha);
            canvas.drawRect(inner, source.patternPaint);
        }

        // Each edge spans only the gap between its corners; a missing corner counts as 0, so the
        // edge then reaches the end of the outer rectangle.
        if (source.leftBitmap != null)
        {
            drawTiled(canvas, src.left, src.top + getBitmapHeight(source.topLeftBitmap), src.left + source.leftBitmap.getWidth(), src.bottom - getBitmapHeight(source.bottomLeftBitmap), source.leftPaint);
        }

        if (source.rightBitmap != null)
        {
            drawTiled(canvas, src.right - source.rightBitmap.getWidth(), src.top + getBitmapHeight(source.topRightBitmap), src.right, src.bottom - getBitmapHeight(source.bottomRightBitmap), source.rightPaint);
        }

        if (source.topBitmap != null)
        {
            drawTiled(canvas, src.left + getBitmapWidth(source.topLeftBitmap), src.top, src.right - getBitmapWidth(source.topRightBitmap), src.top + source.topBitmap.getHeight(), source.topPaint);
        }

        if (source.bottomBitmap != null)
        {
            drawTiled(canvas, src.left +  getBitmapWidth(source.bottomLeftBitmap), src.bottom - source.bottomBitmap.getHeight(), src.right - getBitmapWidth(source.bottomRightBitmap), src.bottom, source.bottomPaint);
        }

        // Corners come after the edges so they cover the edge ends; they use this object's paint,
        // whose alpha was set above.
        if (source.topLeftBitmap != null)
        {
            drawBitmapAt(canvas, source.topLeftBitmap, src.left, src.top, paint);
        }

        if (source.topRightBitmap != null)
        {
            drawBitmapAt(canvas, source.topRightBitmap, src.right - source.topRightBitmap.getWidth(), src.top, paint);
        }

        if (source.bottomLeftBitmap != null)
        {
            drawBitmapAt(canvas, source.bottomLeftBitmap, src.left, src.bottom - source.bottomLeftBitmap.getHeight(), paint);
        }

        if (source.bottomRightBitmap != null)
        {
            drawBitmapAt(canvas, source.bottomRightBitmap, src.right - source.bottomRightBitmap.getWidth(), src.bottom - source.bottomRightBitmap.getHeight(), paint);
        }

        // Undoes the canvas scale applied above.
        canvas.restore();
    }

    private static void drawBitmapAt(Canvas canvas, Bitmap bitmap, float left, float top, Paint paint)
    {
        canvas.drawBitmap(bitmap, left, top, paint);
    }

    // Cuts the strip down to a whole number of tiles and stretches it back over the full length.
    private void drawTiled(Canvas canvas, float left, float top, float right, float bottom, Paint paint)
    {
        float srcWidth = right - left;
        float srcHeight = bottom - top;
        // Strips of one pixel or less return before the translate, so nothing needs undoing on
        // that path.
        if (srcWidth <= 1 || srcHeight <= 1) return;

        // Translating to the strip's start anchors the repeating shader there, so the tiling
        // begins at the strip's edge.
        canvas.translate(left, top);
        paint.setAlpha(alpha);

        float scaleX = 1f, scaleY = 1f;
        // The paint's identity tells which edge is being drawn: vertical edges are cut along their
        // height and horizontal ones along their width, and any other paint is drawn unscaled.
        if (paint == source.leftPaint)
        {
            // Example: a height of 250 with 60-pixel tiles leaves md = 10, so the strip is cut to
            // 240 (four tiles) and scaleY = 0.96 stretches it back to 250.
            float md = srcHeight % source.leftBitmap.getHeight();
            // When the strip is shorter than one tile, the remainder equals its whole length; md
            // is then reset so the strip is not cut to zero.
            if (md / srcHeight == 1) md = 0f;
            scaleY = 1f - md / srcHeight;
            srcHeight = srcHeight - md;
        }
        else if (paint == source.rightPaint)
        {
            float md = srcHeight % source.rightBitmap.getHeight();
            if (md / srcHeight == 1) md = 0f;
            scaleY = 1f - md / srcHeight;
            srcHeight = srcHeight - md;
        }
        else if (paint == source.topPaint)
        {
            float md = srcWidth % source.topBitmap.getWidth();
            if (md / srcWidth == 1) md = 0f;
            scaleX = 1f - md / srcWidth;
            srcWidth = srcWidth - md;
        }
        else if (paint == source.bottomPaint)
        {
            float md = srcWidth % source.bottomBitmap.getWidth();
            if (md / srcWidth == 1) md = 0f;
            scaleX = 1f - md / srcWidth;
            srcWidth = srcWidth - md;
        }
        // Drawing the cut size under the inverse scale fills the original strip length; the next
        // scale undoes it before the translate back.
        canvas.scale(1f / scaleX, 1f / scaleY);
        canvas.drawRect(0, 0, srcWidth, srcHeight, paint);
        canvas.scale(scaleX, scaleY);

        canvas.translate(-left, -top);
    }

    private static int getBitmapHeight(Bitmap bitmap)
    {
        // Missing bitmaps measure 0, so absent corners take no space.
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    private static int getBitmapWidth(Bitmap bitmap)
    {
        return bitmap != null ? bitmap.getWidth() : 0;
    }
}
