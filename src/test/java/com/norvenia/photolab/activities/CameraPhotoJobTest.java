package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.adapters.groups.CameraItemAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;

/** The photo path with a photo taken by the camera, through {@link PhotoPathJobsTest}'s steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPhotoJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private final PhotoPathJobsTest path = new PhotoPathJobsTest();

    @Before
    public void setUp() {
        path.allowGallery();
        // The user allows the camera.
        shadowOf(path.app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The chooser's camera row: the camera writes its photo where the app asked, which gets the effect. */
    @Test
    public void effectAppliedToCameraPhoto() throws Exception {
        NewPhotoChooserActivity chooser = path.openChooser("Classic B&W");
        Intent capture = takePhoto(chooser);
        shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, new Intent());

        assertGreyResult(path.process(chooser));
    }

    /**
     * The chooser recreated from its saved state while the camera app is open (a turned tablet, or
     * a reclaimed process): the new chooser takes the camera's answer to the crop screen.
     */
    @Test
    public void cameraPhotoTakenAfterChooserRecreated() throws Exception {
        Intent capture = takePhoto(path.openChooser("Classic B&W"));
        NewPhotoChooserActivity recreated = (NewPhotoChooserActivity) path.lastController.recreate().get();
        PhotoPathJobsTest.photoTabs(recreated);
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, new Intent());

        assertGreyResult(path.process(recreated));
    }

    /**
     * The chooser that took the camera photo to the crop screen, recreated from its saved state
     * (a turned phone): it does not take the photo there again.
     */
    @Test
    public void cameraPhotoNotDeliveredAgainAfterChooserRecreated() throws Exception {
        NewPhotoChooserActivity chooser = path.openChooser("Classic B&W");
        shadowOf(chooser).receiveResult(takePhoto(chooser), Activity.RESULT_OK, new Intent());
        path.nextStarted(chooser, CropNRotateActivity.class);
        // The camera's start is still listed too; only starts after the recreation count.
        shadowOf(path.app).clearNextStartedActivities();

        NewPhotoChooserActivity recreated = (NewPhotoChooserActivity) path.lastController.recreate().get();
        PhotoPathJobsTest.photoTabs(recreated);
        Intent[] again = new Intent[1];
        AppHost.settle(recreated, root -> (again[0] = shadowOf(path.app).getNextStartedActivity()) != null, 5000, 30000);
        assertNull("started again: " + again[0], again[0]);
    }

    /** Taps the camera row and, as the camera app, writes a red photo where the app asked; returns the capture. */
    private Intent takePhoto(NewPhotoChooserActivity chooser) throws Exception {
        // The camera row heads the photos of the first tab.
        ((TabLayout) chooser.findViewById(R.id.tab_layout)).getTabAt(0).select();
        PhotoPathJobsTest.tapListItem(chooser, CameraItemAdapter.CameraItemHolder.class);
        Intent capture = PhotoPathJobsTest.startedForResult(chooser, MediaStore.ACTION_IMAGE_CAPTURE);

        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = path.app.getContentResolver().openOutputStream(output)) {
            PhotoPathJobsTest.photo(90, 60, Color.RED, Color.RED).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return capture;
    }

    private static void assertGreyResult(Bitmap result) {
        assertEquals(90, result.getWidth());
        PhotoPathJobsTest.assertGrey(result.getPixel(45, 30));
    }
}
