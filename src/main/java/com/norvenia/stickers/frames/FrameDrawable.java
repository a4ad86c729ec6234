/*
 * Base class for frame stickers. It keeps the Frame it was built from, turns off focus and the
 * focus border, and routes the final drawContent to each subclass's drawContent2. saveState adds
 * the Frame under the key "frame" to whatever the parent saves.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.models.StickerKind;

public abstract class FrameDrawable extends StickerDrawable
{
    public static final String TAG31 = "FrameDrawable";

    protected Frame frame;

    public final Frame getFrame()
    {
        return frame;
    }

    public FrameDrawable(Context context, Frame frame)
    {
        super(context);
        this.frame = frame;
        hasFocusBorder = false;
        focusable = false;
    }

    public abstract void drawInRect(Canvas canvas, RectF r);

    @Override
    public final void drawContent(Canvas canvas, Matrix matrix, Matrix sourceBitmapToViewMatrix, PointF sourceBitmapToViewPivot)
    {
        drawContent2(canvas, matrix, sourceBitmapToViewMatrix, sourceBitmapToViewPivot);
    }

    protected abstract void drawContent2(Canvas canvas, Matrix matrix, Matrix sourceBitmapToViewMatrix, PointF sourceBitmapToViewPivot);

    @Override
    public final Bundle saveState()
    {
        Bundle bundle = super.saveState();
        // The parent may return null, so a new Bundle is created so the frame is still saved.
        if (bundle == null)
            bundle = new Bundle();
        bundle.putParcelable("frame", frame);
        return bundle;
    }

    public abstract Rect getFramePadding();

    @Override
    public StickerKind getKind()
    {
        return null;
    }
}
