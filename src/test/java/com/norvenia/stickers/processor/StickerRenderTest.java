/*
 * Renders an image sticker and a text sticker, each rebuilt from its saved Bundle, into a 200x200
 * bitmap with ProcessorWrapper.drawCollage, then reads the pixels back. The loader hands every
 * image sticker the same red bitmap through its callback, and a grey background makes uncovered
 * pixels recognizable. The checks look for red at the center, grey in a corner and enough blue
 * pixels inside the text's rect.
 */
package com.norvenia.stickers.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.IAsyncImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Pixels are read back, so drawing must go through the real native graphics, not the legacy shadows.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerRenderTest {
    private static final int SIZE = 200;
    /**
     * Opaque mid grey, distinct both from the red sticker and from the blue text.
     */
    private static final int BACKGROUND = 0xFF808080;

    @Test
    public void textAndStickerPlacedByTheEditorAreDrawnIntoTheResult() {
        Context context = RuntimeEnvironment.getApplication();
        // Loads every sticker image as a plain red picture.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Calls onDrawableLoaded inside the load call itself, so the sticker has its drawable
        // before drawCollage runs.
        IAsyncImageLoader loader = (uri, sticker, onLoaded) -> onLoaded.onDrawableLoaded(new BitmapDrawable(context.getResources(), red));

        Bundle imageParams = new Bundle();
        // The 0.4 size gives the 0.3..0.7 square centered on the canvas.
        PlusEditor.putStickerDefaults(imageParams, StickerKind.Image, 0.4f);
        imageParams.putParcelable("image_uri", Uri.parse("file:///stickers/red.png"));

        TextStickerDrawable text = new TextStickerDrawable(context, "Hello", TextStyle.getDefaultTextStyle());
        text.setColor(Color.BLUE);
        // Fractions of the canvas: x from 20 to 180 and y from 150 to 190 at SIZE 200.
        text.setRect(new RectF(0.1f, 0.75f, 0.9f, 0.95f));

        // Both go through their saved state, as a result is rendered from the editor's bundle.
        List<StickerDrawable> stickers = new ArrayList<>();
        for (Bundle saved : new Bundle[]{imageParams, text.saveState()}) {
            StickerDrawable sticker = StickerDrawable.create(context, saved, loader);
            // Without the focus border only the stickers' content is drawn, so the pixel checks
            // see nothing else.
            sticker.hasFocusBorder = false;
            stickers.add(sticker);
        }
        assertTrue(stickers.get(1) instanceof TextStickerDrawable);
        assertEquals("Hello", ((TextStickerDrawable) stickers.get(1)).getText());

        Collage collage = new Collage();
        collage.setLayout(new Layout(SIZE, SIZE, 1));
        collage.getLayout().setClipParams(new ClipParams());
        Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Fills the background before drawing, since the corner check expects exactly this color.
        canvas.drawColor(BACKGROUND);
        ProcessorWrapper.drawCollage(canvas, 0, SIZE, SIZE, stickers, collage);

        // The image sticker fills its default square (0.3..0.7) around the center.
        assertEquals(Color.RED, result.getPixel(SIZE / 2, SIZE / 2));
        // Pixel (20, 20) lies outside the sticker's square, which spans 60..140 at SIZE 200.
        assertEquals(BACKGROUND, result.getPixel(SIZE / 10, SIZE / 10));

        int textPixels = 0;
        // Scans the text rect: y 150..189 and x 20..179.
        for (int y = (int) (0.75f * SIZE); y < (int) (0.95f * SIZE); y++) {
            for (int x = (int) (0.1f * SIZE); x < (int) (0.9f * SIZE); x++) {
                int c = result.getPixel(x, y);
                // High blue with low red counts as text; the grey background (0x80 in each
                // channel) and the red sticker both fail the test.
                if (Color.blue(c) > 0xC0 && Color.red(c) < 0x60) {
                    textPixels++;
                }
            }
        }
        assertTrue("the text is drawn in its color inside its rect, found " + textPixels, textPixels > 50);
    }
}
