/*
 * Exercises the app's network code against StandInServer. The first test uploads a half-red,
 * half-blue JPEG with CacheAndUpload and processes it with the mono_classic template through
 * ProcessorState. It fetches the result by URL and checks its size and grayness, then flushes
 * analytics until the server's /_stub/analytics log reports the upload. The second test reads the
 * trending feed through RestClient and checks that the ids 1001 to 1005 are among the docs.
 * forgetCachedClient runs before each test.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;


/**
 * The app against the stand-in server: a photo uploaded as CacheAndUpload uploads it is processed
 * by a template of the server's data file, the upload is reported to analytics, and a feed comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerRoundTripTest {

    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * The Robolectric application supplies the cache directory and the context for upload,
     * processing and analytics.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedClient() {
        // A content client cached by an earlier test would still point at that test's server.
        RestClient.tokenChanged();
    }

    @Test
    public void uploadedPhotoIsProcessedAndItsUploadReported() throws Exception {
        // Left half red, right half blue.
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                photo.setRGB(x, y, x < 32 ? 0xC82828 : 0x2828C8);
            }
        }
        File file = new File(app.getCacheDir(), "photo.jpg");
        // The photo is written with javax ImageIO. JPEG compression shifts the colors slightly,
        // which is why the checks below use tolerances.
        ImageIO.write(photo, "jpg", file);
        Uri source = Uri.fromFile(file);

        SizedImageUri remote = CacheAndUpload.uploadToRemote(app, source, source, null,
                AnalyticsEvent.ProcessingStage.Upload_1);
        // A returned URI under the server's base URL shows the upload went to this test's server.
        assertTrue(remote.uri.toString(), remote.uri.toString().startsWith(server.baseUrl() + "/"));

        // mono_classic is grayscale in server-data.json.
        TemplateModel template = new TemplateModel(2L, "Classic B&W", false, false, false, false, false, false,
                false, false, false, false, 1, new float[][]{{1f}}, false, false, null, "mono_classic", 0,
                TemplateModel.RESULT_TYPE_JPEG, false, false, false, null, 1, null,
                null, 1f, null, 1f, null, null, 1f);
        SizedImageUri local = new SizedImageUri(source, null);
        ImageProcessModel[] models = {new ImageProcessModel(local, remote, null, 0, 0)};
        // The same local and remote URIs feed both the process model and the crop model, and the
        // crop model is built with no crop settings.
        CropNRotateModel[] crops = {new CropNRotateModel(new ImageUriPair(local, null, remote))};
        ProcessorState state = new ProcessorState(app, 1.0, models, template, null,
                AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.Template), crops, 1, 0, 0, false);
        Uri result;
        // fetchResultUri returns null while no result is ready, and the loop calls it again at
        // once, with no pause, until a URI comes back.
        while ((result = state.fetchResultUri()) == null) {
            // polled again, as OpeProcessor does
        }

        BufferedImage out;
        try (InputStream in = new URL(result.toString()).openStream()) {
            out = ImageIO.read(in);
        }
        assertEquals(64, out.getWidth());
        assertEquals(48, out.getHeight());
        // The points (10, 24) and (54, 24) lie in the left and right halves, clear of the boundary
        // at x = 32.
        int left = out.getRGB(10, 24), right = out.getRGB(54, 24);
        // Gray means the red and blue channels are nearly equal, here differing by less than 10.
        assertTrue(Integer.toHexString(left), Math.abs(((left >> 16) & 0xff) - (left & 0xff)) < 10);
        // Red is lighter than blue in gray.
        assertTrue(Integer.toHexString(left) + " " + Integer.toHexString(right), (left & 0xff) > (right & 0xff) + 15);

        // Events are queued on the provider's worker thread; flush until the upload's event is sent.
        String received;
        long deadline = System.currentTimeMillis() + 5000;
        do {
            // Each pass asks the provider to send its queued events, then reads the server's log.
            // The loop ends when photo_uploaded appears or 5 seconds pass.
            AnalyticsWrapper.get(app).norveniaProvider.trySendEvents(false, true);
            received = get(server.baseUrl() + "/_stub/analytics");
        } while (!received.contains("photo_uploaded") && System.currentTimeMillis() < deadline);
        // The upload id is the last path segment up to its first dot; for a segment abc.jpg it is
        // abc.
        String uploadId = remote.uri.getLastPathSegment().replaceFirst("\\..*", "");
        // The logged JSON must hold all three: the event name, the upload id as url, and status
        // 200 as a string.
        assertTrue(received, received.contains("\"name\":\"photo_uploaded\"")
                && received.contains("\"url\":\"" + uploadId + "\"")
                && received.contains("\"httpStatusCode\":\"200\""));
    }

    @Test
    public void trendingFeedServesTheDataFileDocs() throws Exception {
        // execute runs the call on this thread, and body is the parsed list of docs.
        List<CompositionAPI.Doc> docs = RestClient.getClient(app).trendingFeed().execute().body();

        List<Long> ids = new ArrayList<>();
        for (CompositionAPI.Doc doc : docs) {
            ids.add(doc.id);
        }
        // containsAll lets the feed carry more docs than these five.
        assertTrue(ids.toString(), ids.containsAll(List.of(1001L, 1002L, 1003L, 1004L, 1005L)));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole response is read before being decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
