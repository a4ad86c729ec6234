package com.norvenia.photolab.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.fragments.RateUsDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rate dialog comes when due, on leaving a result ({@link PhotoPathJobsTest}'s steps). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateDialogJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private final PhotoPathJobsTest path = new PhotoPathJobsTest();

    @Before
    public void setUp() {
        path.installGooglePhotos();
        path.allowGallery();
    }

    /** After four earlier results, leaving the fifth offers the rate dialog and keeps the result open. */
    @Test
    public void rateDialogShownOnLeavingDueResult() throws Exception {
        ResultActivity resultScreen = path.resultOfPickedPhoto();
        // The counter as the four earlier results left it (2, 3, 4, 5).
        resultScreen.getPreferences(Context.MODE_PRIVATE).edit().putInt("result_counter", 5).commit();

        // Back ends in the activity's finish() on a device; Robolectric's back press skips the override.
        resultScreen.finish();
        PhotoPathJobsTest.settle(resultScreen, root -> resultScreen.getSupportFragmentManager()
                .findFragmentByTag(RateUsDialogFragment.logTag) != null);

        DialogFragment rate = (DialogFragment) resultScreen.getSupportFragmentManager()
                .findFragmentByTag(RateUsDialogFragment.logTag);
        assertTrue("rate dialog not shown", rate != null && rate.getDialog() != null && rate.getDialog().isShowing());
        assertFalse(resultScreen.isFinishing());
    }
}
