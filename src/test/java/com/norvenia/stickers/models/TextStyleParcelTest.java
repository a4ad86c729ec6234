/*
 * Round-trips a text sticker's saved Bundle through a Parcel and checks that the style, and so its
 * count of draw steps, survives.
 */
package com.norvenia.stickers.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextStyleParcelTest {

    /** A text sticker's saved state, parcelled as a recreation does, restores style 1001 with its two passes. */
    @Test
    public void kbdLayout15StyleKeptThroughParcel() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle saved = new TextStickerDrawable(context, "Hello", TextStyle.getTextStyleById(1001)).saveState();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        // Rewinds to the start so readBundle reads what writeBundle wrote.
        parcel.setDataPosition(0);
        // The app's class loader is passed so the Bundle's own classes can be read back from the
        // Parcel.
        Bundle restored = parcel.readBundle(context.getClassLoader());
        parcel.recycle();

        // No image loader is passed; the text sticker is rebuilt from the bundle alone.
        TextStickerDrawable text = (TextStickerDrawable) StickerDrawable.create(context, restored, null);
        assertEquals(2, text.style.getDrawTextStepsCount());
    }
}
