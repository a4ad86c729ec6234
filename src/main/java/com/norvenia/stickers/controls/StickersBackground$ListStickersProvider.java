package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.IAsyncImageLoader$OnLoaded;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed list of stickers with a fixed ratio. needsRedraw is always false, so the background is
 * drawn only when its bitmap is missing.
 */
public class StickersBackground$ListStickersProvider implements StickersBackground$StickersProvider {

    private Context context;
    private List<StickerDrawable> stickers;
    private float ratio;

    public StickersBackground$ListStickersProvider(Context context, List<StickerDrawable> stickers, float ratio) {
        this.context = context;
        this.stickers = stickers;
        this.ratio = ratio;
    }

    @Override
    public final List<StickerDrawable> getStickers(float blurRadius) {
        List<StickerDrawable> bitmaps = new ArrayList<>();
        for(StickerDrawable sticker : this.stickers) {
            if(sticker instanceof CroppedImageStickerDrawable && sticker.hasClip()) {
                if(((CroppedImageStickerDrawable) sticker).getImageUri() != null) {
                    // Each copy is fed the original's current bitmap at once through its loader,
                    // instead of loading from the URI.
                    final Bitmap src = ((CroppedImageStickerDrawable) sticker).getBitmap();
                    bitmaps.add(StickerDrawable.create(this.context,
                            sticker.saveState(),
                            new IAsyncImageLoader() {
                                @Override
                                public void load(Uri uri, StickerDrawable droplet, IAsyncImageLoader$OnLoaded onLoaded) {
                                    onLoaded.onBitmapLoaded(src);
                                }
                            })
                    );
                }
            }
        }
        return bitmaps;
    }

    @Override
    public final float getRatio() {
        return ratio;
    }

    @Override
    public final boolean needsRedraw(float blurRadius) {
        return false;
    }
}
