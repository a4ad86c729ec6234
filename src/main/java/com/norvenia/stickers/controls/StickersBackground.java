/*
 * Renders a blurred square backdrop from copies of collage stickers and caches it in a bitmap that
 * is rebuilt only when needed. A StickersProvider supplies the sticker copies and the aspect
 * ratio, and decides when a redraw is needed. The draw method chooses which stickers to keep and
 * paints them into the cached bitmap through a unit-to-pixel matrix. It then blurs the bitmap in
 * place and scales it to fill the bounds. One provider works over a fixed sticker list and never
 * asks for a redraw; the abstract one reads a live collage view and redraws when the blur or a
 * sticker changes.
 */
package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.RectClip;
import com.norvenia.stickers.utils.BlurHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.content.Context;
import android.net.Uri;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import java.util.Iterator;

public class StickersBackground extends BitmapDrawable implements Adjustable {

    /**
     * Shared clip settings, pushed into every sticker's clip just before that sticker is drawn.
     */
    final ClipParams clipParams;
    private final int size;
    private Bitmap bitmap;
    private float blurRadius = 12f;
    private StickersBackground.StickersProvider provider;
    private final Rect destRect = new Rect();
    /**
     * Full unit-square clip given to a sticker that is drawn alone, so that it spans the whole
     * backdrop.
     */
    private RectClip clip = new RectClip(new RectF(0f, 0f, 1f, 1f));

    public StickersBackground(StickersBackground.StickersProvider provider, int size) {
        this.size = size;
        this.clipParams = new ClipParams(0f, 0f, 0f, .5f, 0f, false, false, false, false, false);
        this.provider = provider;
    }

    @Override
    public void setValue(float value) {
        // Float.MIN_VALUE restores the default radius of 12. The new value is handed to the
        // provider on the next draw.
        this.blurRadius = (value == Float.MIN_VALUE) ? 12f : value;
    }

    private void applyClip(StickerDrawable droplet) {
        droplet.applyClip(clip);
    }

    private void drawStickers(Canvas canvas, List<StickerDrawable> bitmaps, Matrix m) {
        // The inverse is computed once here and passed, with the forward matrix, to every sticker.
        Matrix inv = new Matrix();
        m.invert(inv);
        if(bitmaps != null && bitmaps.size() > 0)
            for(StickerDrawable droplet : bitmaps) {
                droplet.clip.setClipParams(clipParams);
                droplet.drawSticker(canvas, m, inv);
            }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        // Rebuilds only when a provider is set and either the provider asks for it or the cache is
        // missing or recycled; otherwise the cached bitmap is reused as is.
        if(provider != null && (provider.needsRedraw(blurRadius) || bitmap == null || bitmap.isRecycled())) {

            long t0 = System.currentTimeMillis();

            List<StickerDrawable> stickers = provider.getStickers(blurRadius);

            long t1;

            // A lone sticker takes the full-frame clip. With several stickers, their own clips are
            // kept unless the sampled grid shows a gap, in which case one sticker replaces them
            // all. An empty list keeps nothing, so only the base colour is drawn.
            if(stickers.size() == 1) {
                applyClip(stickers.get(0));
            } else {
                List<Clip> clips = new ArrayList<>();
                for(StickerDrawable droplet : stickers) clips.add(droplet.clip);
                if(clips.size() > 0) {
                    // Sample a grid; if some cells are covered by no clip, keep only the sticker covering most cells
                    int[] scores = new int[clips.size()];
                    boolean holes = false;
                    int rows = 10, columns = 10;
                    int[] map = new int[rows * columns];
                    for(int j = 0; j < map.length; j++) {
                        int row = j / columns;
                        int column = j % columns;
                        map[j] = -1;
                        boolean found = false;
                        for(int i = 0; i < clips.size(); i++) {
                            // Samples a 10 by 10 grid at 0, 1/9, ..., 1 on both axes with a
                            // tolerance of 0.01. The map records the sole clip covering each
                            // point, or -1 when none or several do, and scores counts every point
                            // each clip covers.
                            if(clips.get(i).contains(column * 1f / (columns - 1), row * 1f / (rows - 1), 0.01f)) {
                                map[j] = (found ? -1 : i);
                                scores[i]++;
                                found = true;
                            }
                        }
                        if(!found) {
                            holes = true;
                        }
                    }

                    // Picks the clip with the highest score. On a tie, the map is scanned in
                    // row-major order, and whichever of the two is first found as a cell's sole
                    // owner wins. For example, scores of 30 and 30 with cell 0 owned by index 1
                    // keep index 1.
                    if(holes) {
                        int division = -1;
                        for(int i = 0; i < scores.length; i++) {
                            if(scores[i] > (division == -1 ? 0 : scores[division])) {
                                division = i;
                            } else if(scores[i] == (division == -1 ? 0 : scores[division])) {
                                for(int j = 0; j < map.length; j++) {
                                    if(map[j] == division || map[j] == i) {
                                        if(map[j] == i) {
                                            division = i;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // The winner is drawn alone with the full-frame clip, so the backdrop has
                        // no uncovered areas.
                        if(division != -1) {
                            StickerDrawable droplet = stickers.get(division);
                            stickers.clear();
                            stickers.add(droplet);
                            applyClip(droplet);
                        }

                        Arrays.toString(scores);
                    }
                }
            }
            t1 = System.currentTimeMillis();

            // The bitmap is created once at size by size and then reused. Each rebuild clears it
            // to the dark base colour first.
            if(bitmap == null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            bitmap.eraseColor(0xFF1E1F24);

            // Lays the stickers out in the provider's aspect and stretches the result to the
            // square. For example, size 1000 and provider ratio 2 give ratio 0.5 and a canvas y
            // scale of 2. The matrix then maps the unit square to 1000 by 500, which the canvas
            // stretches back to 1000 by 1000.
            float ratio = 1f / provider.getRatio();
            Canvas c = new Canvas(bitmap);
            c.scale(1.0f, 1f / ratio);
            float w = c.getWidth() * 1f;
            float h = c.getHeight() * ratio;
            Matrix m = new Matrix();
            m.postScale(w, h);
            drawStickers(c, stickers, m);

            long t2 = System.currentTimeMillis();

            // Blur grows with bitmap size and is at least 2, so size 512 with radius 12 gives
            // (int) 30.72 = 30.
            BlurHelper.blurBitmap(bitmap, Math.max(2, (int) (size * blurRadius / 200f)));
            long t3 = System.currentTimeMillis();
            String debug = "";
            debug += "Time total: " + (t3 - t0);
            debug += "; clone: " + (t1 - t0);
            debug += "; draw: " + (t2 - t1);
            debug += "; blur: " + (t3 - t2);
        }

        if(bitmap == null) {
            return;
        }

        Paint paint = getPaint();
        Rect bounds = getBounds();
        // FILL makes destRect match the bounds, so the square bitmap is stretched to whatever
        // shape the bounds have.
        Gravity.apply(Gravity.FILL, bitmap.getWidth(), bitmap.getHeight(), bounds, destRect);
        canvas.drawBitmap(bitmap, null, destRect, paint);
    }

    public static class ListStickersProvider implements StickersBackground.StickersProvider {

        private Context context;
        private List<StickerDrawable> stickers;
        private float ratio;

        /**
         * Holds the given list and a fixed ratio. Because needsRedraw is always false, the
         * backdrop is rebuilt only when its bitmap is missing or recycled.
         */
        public ListStickersProvider(Context context, List<StickerDrawable> stickers, float ratio) {
            this.context = context;
            this.stickers = stickers;
            this.ratio = ratio;
        }

        @Override
        public final List<StickerDrawable> getStickers(float blurRadius) {
            List<StickerDrawable> bitmaps = new ArrayList<>();
            for(StickerDrawable sticker : this.stickers) {
                // Only cropped image stickers that have a clip and an image URI are copied. Each
                // copy is rebuilt from saved state with a loader that answers every request with
                // the source sticker's current bitmap.
                if(sticker instanceof CroppedImageStickerDrawable && sticker.hasClip()) {
                    if(((CroppedImageStickerDrawable) sticker).getImageUri() != null) {
                        final Bitmap src = ((CroppedImageStickerDrawable) sticker).getBitmap();
                        bitmaps.add(StickerDrawable.create(this.context,
                                sticker.saveState(),
                                new IAsyncImageLoader() {
                                    @Override
                                    public void load(Uri uri, StickerDrawable droplet, IAsyncImageLoader.OnLoaded onLoaded) {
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

    public abstract static class CollageStickersProvider implements StickersBackground.StickersProvider {

        /**
         * Blur radius from the last getStickers call. The value -1 makes the first needsRedraw
         * return true for any radius other than -1.
         */
        private float cachedValue = -1f;

        @Override
        public final List<StickerDrawable> getStickers(float blurRadius) {
            // Recording the radius here lets needsRedraw report a change only when a later draw
            // asks with a different one.
            this.cachedValue = blurRadius;

            List<StickerDrawable> bitmaps = new ArrayList<>();
            CollageView collageView = getCollageView();
            if(collageView != null) {
                Iterator<StickerDrawable> iterator = collageView.stickers.iterator();
                while(iterator.hasNext()) {
                    StickerDrawable sticker = iterator.next();
                    if(sticker instanceof CroppedImageStickerDrawable && sticker.hasClip()) {
                        if(((CroppedImageStickerDrawable) sticker).getImageUri() != null) {
                            // Copies are rebuilt from saved state and load their images through
                            // the collage view's own loader. A null collage view gives an empty
                            // list.
                            CroppedImageStickerDrawable drawable2 = (CroppedImageStickerDrawable) StickerDrawable.create(collageView.getContext(), sticker.saveState(), collageView.imageLoader);
                            bitmaps.add(drawable2);
                        }
                    }
                }
            }
            return bitmaps;
        }

        @Override
        public final boolean needsRedraw(float blurRadius) {
            // Redraws when the blur has changed, or when any cropped image sticker with a clip and
            // a URI reports isDirty for Integer.MAX_VALUE.
            if(cachedValue != blurRadius) {
                return true;
            }
            CollageView collageView = getCollageView();
            if(collageView != null) {
                Iterator<StickerDrawable> iterator = collageView.stickers.iterator();
                while(iterator.hasNext()) {
                    StickerDrawable sticker = iterator.next();
                    if(sticker instanceof CroppedImageStickerDrawable && sticker.hasClip()) {
                        if(((CroppedImageStickerDrawable) sticker).getImageUri() != null && sticker.isDirty(Integer.MAX_VALUE)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public final float getRatio() {
            CollageView collageView = getCollageView();
            float ratio = -1f;
            if(collageView != null) {
                ratio = collageView.getRatio();
            }
            // Falls back to 1 when there is no collage view or its ratio is not positive.
            return (ratio > 0f ? ratio : 1f);
        }

        public abstract CollageView getCollageView();

    }

    /**
     * Source of sticker copies for the backdrop. When a provider is set, draw calls needsRedraw
     * first, then calls getStickers and getRatio only when it rebuilds.
     */
    public interface StickersProvider {
        List<StickerDrawable> getStickers(float blurRadius);

        boolean needsRedraw(float blurRadius);

        float getRatio();
    }
}
