package com.norvenia.stickers.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norvenia.stickers.models.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// Pixels are compared, so drawing must go through the real native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStylePreViewTest {

    /** The palette style's previews share one drawer: each places its letters by its own text's widths. */
    @Test
    public void palettePreviewPlacesLettersByItsOwnText() {
        // Style 18's text colour makes its previews draw each letter in a palette colour.
        TextStyle palette = TextStyle.getTextStyleById(18);
        preview(palette, "iiiiiiiiiiiiiiiiiiii");
        Bitmap first = preview(palette, "iiii");
        preview(palette, "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
        assertTrue("the later preview of the same text differs", first.sameAs(preview(palette, "iiii")));
    }

    private static Bitmap preview(TextStyle style, String text) {
        TextStylePreView view = new TextStylePreView(RuntimeEnvironment.getApplication());
        view.setTextStyle(style);
        view.setTextSize(40);
        view.setText(text);
        view.layout(0, 0, 400, 100);
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
