/*
 * Loads the bitmaps that make up an asset-based frame and builds the paints CollageFrame uses to
 * draw it. The constructor lists frames/<frameId>/3000 in the app's assets and asks the image
 * loader for each file by its asset URI. A shared callback stores each decoded image in the field
 * that matches its file name. Edge paints tile their bitmap along the edge and clamp it across,
 * while the pattern paint tiles both ways and strokes as wide as its bitmap. Each field stays null
 * until its image arrives, and loaded becomes true once every listed URI has been reported.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

import java.util.ArrayList;

public class FrameSource
{
    public Bitmap patternBitmap, leftBitmap, topBitmap, rightBitmap, bottomBitmap, topLeftBitmap, topRightBitmap, bottomLeftBitmap, bottomRightBitmap;
    public Paint patternPaint, leftPaint, topPaint, rightPaint, bottomPaint;
    public boolean loaded = false;

    public FrameSource(Context context, String frameId, IAsyncImageLoader loader)
    {
        try
        {
            String[] patterns = context.getAssets().list(getAssetDir(frameId));
            final ArrayList<Uri> toLoad = new ArrayList<Uri>(patterns.length);
            for (int i = 0; i < patterns.length; i++)
            {
                String pattern = patterns[i];
                toLoad.add(Uri.parse("file:///android_asset/" + getAssetDir(frameId) + "/" + pattern ));
            }

            // pending is a separate copy, so removals in the callback leave toLoad intact while
            // the loop below iterates it.
            final ArrayList<Uri> pending = new ArrayList<Uri>(toLoad);
            IAsyncImageLoader.OnLoaded onLoaded = new IAsyncImageLoader.OnLoaded()
            {
                @Override
                public void onLoadStarted()
                {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap)
                {
                }

                @Override
                public boolean onLoaded(Uri uri, Bitmap decodedBitmap)
                {
                    // A file with any other name still counts as loaded but is otherwise ignored.
                    pending.remove(uri);
                    String fileName = uri.getLastPathSegment();
                    if ("pattern.png".equals(fileName))
                    {
                        patternBitmap = decodedBitmap;
                        patternPaint = new Paint();
                        patternPaint.setStyle(Paint.Style.STROKE);
                        // The stroke width matches the bitmap width, so CollageFrame can inset by
                        // half of it and keep the stroke inside its rectangle.
                        patternPaint.setStrokeWidth(patternBitmap.getWidth());
                        patternPaint.setShader(new BitmapShader(decodedBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                    }
                    else if ("left.png".equals(fileName))
                    {
                        leftBitmap = decodedBitmap;
                        leftPaint = new Paint();
                        // CLAMP across the edge and REPEAT along it: left and right tile
                        // vertically, top and bottom tile horizontally.
                        leftPaint.setShader(new BitmapShader(leftBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
                    }
                    else if ("top.png".equals(fileName))
                    {
                        topBitmap = decodedBitmap;
                        topPaint = new Paint();
                        topPaint.setShader(new BitmapShader(topBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                    }
                    else if ("right.png".equals(fileName))
                    {
                        rightBitmap = decodedBitmap;
                        rightPaint = new Paint();
                        rightPaint.setShader(new BitmapShader(rightBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
                    }
                    else if ("bottom.png".equals(fileName))
                    {
                        bottomBitmap = decodedBitmap;
                        bottomPaint = new Paint();
                        bottomPaint.setShader(new BitmapShader(bottomBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                    }
                    else if ("top_left.png".equals(fileName))
                    {
                        topLeftBitmap = decodedBitmap;
                    }
                    else if ("top_right.png".equals(fileName))
                    {
                        topRightBitmap = decodedBitmap;
                    }
                    else if ("bottom_left.png".equals(fileName))
                    {
                        bottomLeftBitmap = decodedBitmap;
                    }
                    else if ("bottom_right.png".equals(fileName))
                    {
                        bottomRightBitmap = decodedBitmap;
                    }
                    // An empty asset directory never triggers this callback, so loaded then stays
                    // false.
                    loaded = pending.isEmpty();
                    return loaded;
                }

                @Override
                public void onDrawableLoaded(Drawable d)
                {

                }
            };
            // Loading starts only once the callback and the pending list exist.
            for (Uri uri : toLoad)
            {
                loader.load(uri, null, onLoaded);
            }
        }
        catch (Throwable e)
        {
            // Any failure here, including an asset directory that cannot be listed, is printed and
            // leaves all bitmaps and paints null; CollageFrame skips null ones when drawing.
            e.printStackTrace();
        }
    }

    public static boolean isAssetFrameUri(Uri uri)
    {
        return "file".equals(uri.getScheme()) && uri.getPathSegments().size() > 1 && "android_asset".equals(uri.getPathSegments().get(0))
                && "frames".equals(uri.getPathSegments().get(1));
    }

    private static String getAssetDir(String frameId)
    {
        return "frames/" + frameId + "/3000";
    }
}
