/*
 * Checks that starting FaceFinderService leads to a stored face record for a photo added to the
 * gallery. The test grants storage permissions, adds one flat-colored 120x90 photo and starts the
 * scan. It then polls FacesSource for the entry keyed by the photo's media id, for up to 20
 * seconds, running the main looper between polls, and expects detected to be false.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.db.FacesSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Face finding: the gallery scan that the photo chooser starts runs as WorkManager work and stores
 * an answer for each gallery photo (the Mobile Vision stand-in finds no face).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceFindingTest {

    @Test
    public void scanStoresAnAnswerForEachGalleryPhoto() throws Exception {
        Application app = AppHost.boot();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 160, 120));
        Uri uri = AppHost.addGalleryPhoto(photo, "face_scan.jpg");

        FaceFinderService.start(app);

        // The loaded map is keyed by int, so the long id parsed from the content URI is narrowed
        // with a cast.
        int id = (int) ContentUris.parseId(uri);
        FacesSource.FaceImage stored = null;
        long end = System.currentTimeMillis() + 20000;
        while (stored == null && System.currentTimeMillis() < end) {
            // Running pending main-looper tasks each round lets work scheduled there progress
            // between reads of FacesSource.
            shadowOf(Looper.getMainLooper()).idle();
            stored = FacesSource.getInstance(app).loadFaces().first.get(id);
            Thread.sleep(50);
        }
        assertNotNull("no answer stored for the gallery photo", stored);
        assertEquals(false, stored.detected);
    }
}
