/*
 * Takes a gallery photo from the app's tab link through the main screen, the crop screen and the
 * similar-results screen, and checks that the results list fills. Each step starts the activity
 * that the previous one fired, found with nextStarted and run with path.run. Before the next step
 * acts, settle waits for a view condition. setUp allows gallery access before the photo is picked,
 * and the StandInServer rule is active for the test.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.lyft.android.scissors.MyCropView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Similar compositions, through the photo path's steps ({@link PhotoPathJobsTest}). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimilarCompositionsJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private final PhotoPathJobsTest path = new PhotoPathJobsTest();

    @Before
    public void setUp() {
        path.allowGallery();
    }

    /** A gallery photo picked in the Similar tab (opened by the app's tab link) and cropped finds similar compositions. */
    @Test
    public void similarCompositionsFound() throws Exception {
        Bitmap photo = PhotoPathJobsTest.photo(100, 100, Color.RED, Color.BLUE);
        // The photo is added to the gallery so that tapGalleryCell can find its cell by the same
        // bitmap.
        AppHost.addGalleryPhoto(photo, "similar.jpg");
        Activity link = path.run(new Intent(Intent.ACTION_VIEW, Uri.parse("aiportraits://navigate/tab?id=12"))
                .setClassName(path.app, DeepLinksActivity.class.getName()));
        Activity main = path.run(path.nextStarted(link, MainActivity.class));
        PhotoPathJobsTest.tapGalleryCell(main, photo);

        CropNRotateActivity crop = path.run(path.nextStarted(main, CropNRotateActivity.class));
        // Next is tapped only after the crop view holds a drawable, so the crop step acts on a
        // loaded photo.
        PhotoPathJobsTest.settle(crop, root -> ((MyCropView) root.findViewById(android.R.id.primary)).hasDrawable());
        crop.findViewById(R.id.next_btn).performClick();

        SimilarResultActivity similar = path.run(path.nextStarted(crop, SimilarResultActivity.class));
        // A one-element array lets the settle lambda hand the found list back, because a lambda
        // can capture only effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        // The wait ends only when a RecyclerView with id list has an adapter reporting at least
        // one item; an empty or unattached list keeps it waiting.
        PhotoPathJobsTest.settle(similar, root -> (list[0] = PhotoPathJobsTest.find(root, RecyclerView.class,
                l -> l.getId() == android.R.id.list && l.getAdapter() != null && l.getAdapter().getItemCount() > 0)) != null);
        // The failure message carries a description of the whole view tree to show which screen
        // was reached instead.
        assertNotNull("no similar compositions: " + AppHost.describe(similar.getWindow().getDecorView()), list[0]);
    }
}
