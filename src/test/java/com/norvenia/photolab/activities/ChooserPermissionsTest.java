/*
 * Drives the chooser through the helpers of a PhotoPathJobsTest instance that JUnit does not run
 * as a test, so its @Before methods never grant storage here and the chooser opens without access.
 * Each test taps a control that asks for permissions, then answerPermissionDialog plays the system
 * dialog. It takes the request intent the activity started for a result and returns one answer per
 * asked permission. It grants the permissions on the app only when allowing, and pauses and
 * resumes the activity around the answer.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.adapters.groups.CameraItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * The chooser as the launcher opens it before the user has let the app read storage: its no-access
 * panel and the camera tile ask for permissions, which the system's dialog answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooserPermissionsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Only its helpers and its app field are used; its rule and setup methods do not apply to this
     * class.
     */
    private final PhotoPathJobsTest path = new PhotoPathJobsTest();

    /** The panel's Allow: refused, the panel stays; allowed, it hides and the gallery is listed. */
    @Test
    public void storagePanelHidesOnceAllowed() throws Exception {
        // Added before the chooser opens, so once access is granted the first tab has a gallery
        // photo to list.
        AppHost.addGalleryPhoto(PhotoPathJobsTest.photo(90, 60, Color.RED, Color.RED), "gallery.jpg");
        NewPhotoChooserActivity chooser = path.openChooser("Sunset");
        View panel = chooser.findViewById(R.id.no_permissions_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The first Allow is refused: the panel must stay visible after the answer arrives.
        chooser.findViewById(R.id.empty_view_button).performClick();
        answerPermissionDialog(chooser, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, panel.getVisibility());

        chooser.findViewById(R.id.empty_view_button).performClick();
        String[] asked = answerPermissionDialog(chooser, PackageManager.PERMISSION_GRANTED);
        // Equality of the lists proves the panel asks for write storage alone, not only that it is
        // among the asked permissions.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        assertEquals(View.GONE, panel.getVisibility());
        ((TabLayout) chooser.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Holds when some shown list's last laid-out row is a gallery image, so a list holding
        // only the camera row does not count.
        Predicate<View> listed = root -> PhotoPathJobsTest.find(root, RecyclerView.class, list ->
                list.getChildCount() > 0 && list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1))
                        instanceof PhotoChooserImageAdapter.ImageHolder) != null;
        PhotoPathJobsTest.settle(chooser, listed);
        // The condition is checked again after the wait, and on failure the message describes the
        // view tree.
        assertTrue(String.valueOf(AppHost.describe(chooser.getWindow().getDecorView())), listed.test(chooser.getWindow().getDecorView()));
    }

    /** The camera tile's first tap asks for storage and the camera; allowed, the capture starts. */
    @Test
    public void cameraTileFirstTapAsksAndCaptures() throws Exception {
        NewPhotoChooserActivity chooser = path.openChooser("Sunset");
        ((TabLayout) chooser.findViewById(R.id.tab_layout)).getTabAt(0).select();

        PhotoPathJobsTest.tapListItem(chooser, CameraItemAdapter.CameraItemHolder.class);
        String[] asked = answerPermissionDialog(chooser, PackageManager.PERMISSION_GRANTED);
        // Only containment is checked, since storage may be asked in the same request as the
        // camera.
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Fails with an AssertionError unless a capture was started for a result after the grant.
        PhotoPathJobsTest.startedForResult(chooser, MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /**
     * Answers the system's permission dialog that the activity started, as a device does: the
     * activity is paused behind it, gets the answer and is resumed. Returns the permissions asked.
     */
    private String[] answerPermissionDialog(Activity activity, int answer) throws Exception {
        // startedForResult drops queued starts with other actions while it searches, so they
        // cannot be read again afterwards.
        Intent dialog = PhotoPathJobsTest.startedForResult(activity, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        // Every asked permission gets the same answer; for example, two names asked and a refusal
        // give two PERMISSION_DENIED entries.
        Arrays.fill(results, answer);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        // Granting on the shadow app makes later permission checks agree with the delivered
        // results; a refusal leaves the app's grants unchanged.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(path.app).grantPermissions(asked);
        // The names and results travel as extras of an RESULT_OK answer to the dialog's own
        // intent.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        instrumentation.callActivityOnResume(activity);
        // A condition that always holds: the call is made for the settling itself, not to wait for
        // a state.
        PhotoPathJobsTest.settle(activity, root -> true);
        return asked;
    }
}
