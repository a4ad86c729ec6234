package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The similar tab (aiportraits://navigate/tab?id=12): its chooser lists photos, and
 * the one picked (here from the web image search) goes to the crop screen for a similar search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class SimilarTabTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void photoPickedOnSimilarTabGoesToCropForSimilarSearch() throws Exception {
        FragmentActivity main = TabJobs.openTab(12);
        // tapText is the second half of the condition, so it runs only once the fragment shows,
        // and the wait ends on the first tap that succeeds.
        AppHost.settle(main, root -> TabJobs.shown(main, SimilarFragment.class) != null
                && TabJobs.tapText(root, "nature"), 30000, 30000);
        // tapSearchResult returns false until a result is shown, so the wait keeps retrying the
        // tap.
        AppHost.settle(main, TabJobs::tapSearchResult, 30000, 30000);

        Intent crop = TabJobs.started(main, "CropNRotateActivity");
        assertTrue(SimilarFragment.isSimilar((TemplateModel) crop.getParcelableExtra(TemplateModel.EXTRA)));
        CropNRotateModel[] photos = Utils.getTypedArray(crop.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        assertTrue(photos[0].uriPair.source.uri.toString().startsWith(server.baseUrl()));
    }
}
