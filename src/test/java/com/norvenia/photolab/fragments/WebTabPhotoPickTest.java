/*
 * Opens tab 14, finds the resumed web fragment and the page it loaded, then calls the page's
 * WebViewClient as a tap on its photo link would. The chooser started for result is built and
 * searched, and its first result is tapped. The crop screen it starts is run with the chooser as
 * caller, and results are passed back by hand: first from crop to chooser, then from chooser to
 * the main screen. The page must then get a photosSelected(...) call whose JSON gives the uploaded
 * address of the single photo. link also serves HackathonShareTest for its share callback.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lyft.android.scissors.MyCropView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.WebPhotoChooserActivity;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web tab (aiportraits://navigate/tab?id=14) shows its page; the page's photo link
 * opens the web photo chooser; a web image search's pick goes to the crop screen, its Next's
 * answer comes back from the chooser as CropNRotateModel[], and the page's callback gets the
 * photo's uploaded address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class WebTabPhotoPickTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void pagePhotoPickReturnsModelsToThePage() throws Exception {
        FragmentActivity main = TabJobs.openTab(14);
        WebTabFragment[] tab = new WebTabFragment[1];
        // The fragment is kept in a one-element array because the lambda can't assign a local
        // variable; the wait ends once the WebView has loaded a URL.
        AppHost.settle(main, root -> (tab[0] = TabJobs.shown(main, WebTabFragment.class)) != null
                && tab[0].webView != null && shadowOf(tab[0].webView).getLastLoadedUrl() != null, 60000, 60000);
        WebView web = tab[0].webView;
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.baseUrl() + "/web.example/tab/index.html"));

        // The test calls the client's callbacks itself: first the finished page, then the callback
        // href, as a tap on the link would send it.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "nativePhotoSelect"));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // run builds the activity named by the intent's component, here the chooser.
        FragmentActivity chooser = (FragmentActivity) TabJobs.run(pick);
        assertTrue(chooser instanceof WebPhotoChooserActivity);
        EditText search = chooser.findViewById(R.id.search_edit_text);
        // The query is typed only once the search field is shown.
        AppHost.settle(chooser, root -> search.isShown(), 30000, 30000);
        search.setText("beach");
        // IME_ACTION_SEARCH submits the query as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle(chooser, TabJobs::tapSearchResult, 30000, 30000);

        // The chooser caches and uploads the pick, and the crop screen waits for its upload; Next
        // hands the photo, as cropped, with the address of its upload back to the chooser.
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next recorded for-result start; only one with request code 7684 ends
        // the wait.
        AppHost.settle(chooser, root -> (crop[0] = shadowOf(chooser).getNextStartedActivityForResult()) != null
                && crop[0].requestCode == 7684, 30000, 30000);
        CropNRotateActivity cropScreen = Robolectric.buildActivity(CropNRotateActivity.class, crop[0].intent).setup().get();
        // The crop screen gets the chooser as its caller, as a for-result start would give it.
        shadowOf(cropScreen).setCallingActivity(chooser.getComponentName());
        // Next is tapped only once the crop view has a drawable, so the picked image is in place.
        AppHost.settle(cropScreen, root -> ((MyCropView) root.findViewById(android.R.id.primary)).hasDrawable(), 30000, 30000);
        cropScreen.findViewById(R.id.next_btn).performClick();
        // isFinishing shows that the crop screen has handled Next and is closing.
        AppHost.settle(cropScreen, root -> cropScreen.isFinishing(), 30000, 30000);
        // The crop screen's result code and intent go to the chooser under the intent it was
        // started with.
        shadowOf(chooser).receiveResult(crop[0].intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        CropNRotateModel[] photos = Utils.getTypedArray(shadowOf(chooser).getResultIntent().getExtras(),
                CropNRotateModel.TAG, CropNRotateModel[].class);
        assertEquals(1, photos.length);
        // The chooser's result reaches the main screen under the original pick intent, which hands
        // it to the web tab.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The last evaluated JavaScript stays null until the tab calls into the page.
        AppHost.settle(main, root -> shadowOf(web).getLastEvaluatedJavascript() != null, 10000, 10000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("photosSelected(") && js.endsWith(")"));
        // Strips "photosSelected(" and the final ")" to parse the argument, e.g.
        // photosSelected({"photos":[...]}) gives {"photos":[...]}.
        JsonObject answer = new JsonParser().parse(js.substring("photosSelected(".length(), js.length() - 1)).getAsJsonObject();
        String uploaded = photos[0].uriPair.remote.uri.toString();
        assertTrue(uploaded, uploaded.startsWith(server.baseUrl()) && !uploaded.equals(photos[0].uriPair.source.uri.toString()));
        // The page's first photos entry must carry that upload as image_url.
        assertEquals(uploaded, answer.getAsJsonArray("photos").get(0).getAsJsonObject().get("image_url").getAsString());
    }

    /** The href of the page's callback link for {@code action}, as the page that the URL serves holds it. */
    static String link(String page, String action) throws Exception {
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher href = Pattern.compile("href=\"(callback://" + action + "[^\"]*)\"").matcher(html);
        // With no such link the test fails, naming the action and the page.
        assertTrue("no " + action + " link on " + page, href.find());
        return href.group(1);
    }
}
