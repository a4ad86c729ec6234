/*
 * Holds the mutable state of one collage: layout, background image with crop and rotation, result
 * path and URI, creation time, coordinates, sticker bundles, an image adjustment value and a
 * frame. Apart from a few null checks and the creation-time step, it only stores and returns
 * references without copying them.
 */
package com.norvenia.stickers.models;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.frames.CollageFrame;

public class Collage
{
    public static final String TAG = "TwoImage";

    /**
     * Unit rectangle spanning 0..1 on both axes.
     */
    private static final RectF nullCrop = new RectF(0.0F, 0.0F, 1.0F, 1.0F);

    /**
     * Starts at -1 until setId assigns another value.
     */
    protected int id = -1;
    protected float backgroundRotate;
    protected Uri backgroundUri;
    protected String resultPath;
    protected Uri resultUri;
    protected long mCreateTime;
    protected RectF backgroundCrop;
    protected Layout layout;
    /**
     * Both coordinates stay 0.0 until they are set.
     */
    protected double longitude = 0.0D;
    protected double latitude = 0.0D;
    protected Bundle[] stickers;
    protected float imageAdjustment;
    protected CollageFrame mCollageFrame;

    public Layout getLayout()
    {
        return this.layout;
    }

    public void setLayout(Layout layout)
    {
        this.layout = layout;
    }

    public RectF getBackgroundCrop()
    {
        return this.backgroundCrop;
    }

    /**
     * Stores the caller's RectF itself, so later changes to that object show through
     * getBackgroundCrop.
     */
    public void setBackgroundCrop(RectF crop)
    {
        this.backgroundCrop = crop;
    }

    public float getBackgroundRotate()
    {
        return this.backgroundRotate;
    }

    public void setBackgroundRotate(float backgroundRotate)
    {
        this.backgroundRotate = backgroundRotate;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Uri getBackgroundUri()
    {
        return this.backgroundUri;
    }

    public void setBackgroundUri(Uri uri)
    {
        this.backgroundUri = uri;
    }

    public String getResultPath()
    {
        return this.resultPath;
    }

    public void setResultPath(String resultPath)
    {
        this.resultPath = resultPath;
    }

    public Uri getResultUri()
    {
        return this.resultUri;
    }

    public void setResultUri(Uri resultUri)
    {
        this.resultUri = resultUri;
    }

    public long getCreateTime()
    {
        return this.mCreateTime;
    }

    public void setCreateTime(long createTime)
    {
        this.mCreateTime = createTime;
    }

    /**
     * A creation time of 0 is never changed; any other value grows by one, e.g. 1000 becomes 1001.
     */
    public void increaseTime()
    {
        if (this.mCreateTime == 0L)
        {
            return;
        }

        this.mCreateTime += 1L;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    /**
     * Returns the stored array itself, so writes to its entries change this collage.
     */
    public Bundle[] getStickers()
    {
        return stickers;
    }

    public void setStickers(Bundle[] stickers)
    {
        this.stickers = stickers;
    }

    /**
     * Returns false for both a null array and an empty one.
     */
    public boolean hasStickers()
    {
        return (stickers != null) && (stickers.length > 0);
    }

    /**
     * Only checks for null; any non-null rectangle counts, even an empty one.
     */
    public boolean hasBackgroundCrop()
    {
        return backgroundCrop != null;
    }

    /**
     * Like hasBackgroundCrop, this is only a null check.
     */
    public boolean hasLayout()
    {
        return layout != null;
    }

    public float getImageAdjustment()
    {
        return imageAdjustment;
    }

    public void setImageAdjustment(float imageAdjustment)
    {
        this.imageAdjustment = imageAdjustment;
    }

    public CollageFrame getCollageFrame()
    {
        return mCollageFrame;
    }

    /**
     * Stores the frame reference; null is accepted, and getCollageFrame then returns null.
     */
    public void setCollageFrame(CollageFrame mCollageFrame)
    {
        this.mCollageFrame = mCollageFrame;
    }

}
