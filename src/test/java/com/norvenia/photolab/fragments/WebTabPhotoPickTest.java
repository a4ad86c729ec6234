package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.WebPhotoChooserActivity;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 22: the web tab (aiportraits://navigate/tab?id=14) shows its page; the page's photo link
 * opens the web photo chooser; its pick goes to the crop screen, the crop's answer comes back
 * from the chooser as CropNRotateModel[], and the page's callback gets the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class WebTabPhotoPickTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void resetConfigSync() {
        SyncConfigService.resetLastConfigUpdatedTime();
    }

    @Test
    public void pagePhotoPickReturnsModelsToThePage() throws Exception {
        FragmentActivity main = TabJobs.openTab(14);
        WebTabFragment[] tab = new WebTabFragment[1];
        AppHost.settle(main, root -> (tab[0] = TabJobs.shown(main, WebTabFragment.class)) != null
                && tab[0].webView != null && shadowOf(tab[0].webView).getLastLoadedUrl() != null, 60000, 60000);
        WebView web = tab[0].webView;
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.baseUrl() + "/web.example/tab/index.html"));

        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "nativePhotoSelect"));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        FragmentActivity chooser = (FragmentActivity) TabJobs.run(pick);
        assertTrue(chooser instanceof WebPhotoChooserActivity);
        AppHost.settle(chooser, root -> TabJobs.tapText(root, "nature"), 30000, 30000);
        AppHost.settle(chooser, TabJobs::tapSearchResult, 30000, 30000);

        // The chooser hands the pick to the crop screen; its answer (the photo as cropped, with the
        // address of its upload: a web search image is on the server already) comes back.
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        AppHost.settle(chooser, root -> (crop[0] = shadowOf(chooser).getNextStartedActivityForResult()) != null
                && crop[0].requestCode == 7684, 30000, 30000);
        CropNRotateModel picked = Utils.getTypedArray(crop[0].intent.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class)[0];
        Uri remote = picked.uriPair.source.uri;
        assertTrue(remote.toString().startsWith(server.baseUrl()));
        CropNRotateModel cropped = new CropNRotateModel(new ImageUriPair(remote, null, remote), picked.cropNRotate);
        shadowOf(chooser).receiveResult(crop[0].intent, Activity.RESULT_OK,
                new Intent().putExtra(CropNRotateModel.TAG, new CropNRotateModel[] {cropped}));

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        CropNRotateModel[] photos = Utils.getTypedArray(shadowOf(chooser).getResultIntent().getExtras(),
                CropNRotateModel.TAG, CropNRotateModel[].class);
        assertEquals(1, photos.length);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        AppHost.settle(main, root -> shadowOf(web).getLastEvaluatedJavascript() != null, 10000, 10000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("photosSelected(") && js.endsWith(")"));
        JsonObject answer = new JsonParser().parse(js.substring("photosSelected(".length(), js.length() - 1)).getAsJsonObject();
        assertEquals(remote.toString(), answer.getAsJsonArray("photos").get(0).getAsJsonObject().get("image_url").getAsString());
    }

    /** The href of the page's callback link for {@code action}, as the page that the URL serves holds it. */
    static String link(String page, String action) throws Exception {
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher href = Pattern.compile("href=\"(callback://" + action + "[^\"]*)\"").matcher(html);
        assertTrue("no " + action + " link on " + page, href.find());
        return href.group(1);
    }
}
