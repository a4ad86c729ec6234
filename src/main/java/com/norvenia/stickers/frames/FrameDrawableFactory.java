/*
 * Maps a Frame's type code to a FrameDrawable: 3 gives a tiled bitmap, 1 a nine-patch, 4 a layered
 * frame and 2 a color frame. Any other code, or a drawable resource that is not found, gives a
 * color frame left at its transparent default. Layered frames call back into this factory for each
 * of their layers.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.content.res.Resources;

import com.norvenia.stickers.utils.Utils;

public abstract class FrameDrawableFactory
{
    public static FrameDrawable create(Context context, Frame frame)
    {
        return create(context, frame, false);
    }

    public static FrameDrawable create(Context context, Frame frame, boolean isNew)
    {
        // Only a null frame yields null.
        if (frame == null) return null;
        try
        {
            switch (frame.type) {
                case 3:
                    return new TileBitmapFrameDrawable(context, frame, Utils.getDrawableId(context, frame.value));

                case 1:
                    return new NinePathFrameDrawable(context, frame, Utils.getDrawableId(context, frame.value));

                case 4:
                    return new LayerFrameDrawable(context, frame, frame.value, isNew);

                case 2:
                    return new ColorFrameDrawable(context, frame, frame.value);
            }

            return new ColorFrameDrawable(context, frame);
        }
        catch (Resources.NotFoundException e)
        {
            // a missing resource falls back to a plain color frame
        }
        return new ColorFrameDrawable(context, frame);
    }
}
