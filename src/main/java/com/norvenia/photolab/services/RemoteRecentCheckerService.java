/*
 * Verifies that the uploaded copy of a local image, as recorded in RecentImageSource, still
 * answers an HTTP HEAD request. If it does not, the stale record is cleared and a background
 * CacheAndUpload run is started from the local URI. checkAvailability is public and static, so it
 * can be called with any client and processing stage.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent.ProcessingStage;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks if the uploaded copy of a recent image is still available and uploads the image again if needed
 */
public class RemoteRecentCheckerService extends BaseIntentService {
    private static final String TAG = Utils.getTag(RemoteRecentCheckerService.class);
    private final OkHttpClient client = OkHttpUtils.getDefaultClient();
    /**
     * Created lazily on the first handled intent and reused for later intents on this instance.
     */
    private RecentImageSource recentImageSource;

    /**
     * Puts the local image URI in the intent data and the analytics info under
     * AnalyticsInfo.EXTRA, which are the two values onHandleIntent reads back.
     */
    public static Intent createIntent(Context context, Uri imageUri, AnalyticsInfo info) {
        Intent intent = new Intent(context, RemoteRecentCheckerService.class);
        intent.setData(imageUri);
        intent.putExtra(AnalyticsInfo.EXTRA, info);
        return intent;
    }

    public static void start(Context context, Uri imageUri, AnalyticsInfo info) {
        Intent intent = createIntent(context, imageUri, info);
        Utils.startServiceSafely(context, intent);
    }

    public RemoteRecentCheckerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Invalid args");
            return;
        }
        final Uri localUri = intent.getData();
        if (Utils.isEmptyUri(localUri)) {
            Log.e(TAG, "Invalid args");
            return;
        }

        final String uri = localUri.toString();

        final AnalyticsInfo analyticsInfo = AnalyticsInfo.from(intent.getParcelableExtra(AnalyticsInfo.EXTRA));

        if (this.recentImageSource == null) {
            this.recentImageSource = RecentImageSource.getInstance(this);
        }

        // This is the remote copy recorded for this local URI. When there is no record, recentUri
        // stays null and checkAvailability returns false without a request, which leads to a fresh
        // upload.
        final SizedImageUri recentMedia = recentImageSource.getUploadedImage(localUri);
        final Uri recentUri = recentMedia == null ? null : recentMedia.uri;

        final boolean available;
        try {
            // Any failure of the check, such as a network IOException, ends handling without
            // clearing the record or re-uploading, because availability is unknown rather than
            // false.
            available = checkAvailability(this, client, recentUri, analyticsInfo, ProcessingStage.Check);
        } catch (Throwable e) {
            new StringBuilder("Availability unknown for url: ").append(recentUri);
            e.printStackTrace();
            return;
        }

        final boolean hasUri = !Utils.isEmptyUri(recentUri);

        // Reached both for a missing remote file and for no recorded upload. The record is cleared
        // only when there was one, and the re-upload always starts under a new session id at stage
        // UploadBg_1.
        if (!available) {
            if (hasUri) {
                this.recentImageSource.clearUploadUri(recentUri);
            }
            // upload again from the local uri
            final Intent uploadBgIntent = CacheAndUpload.createIntent(this, BaseEvent.newSessionId(),
                    new ImageUriPair(localUri, null, null), analyticsInfo, ProcessingStage.UploadBg_1);
            Utils.startServiceSafely(getBaseContext(), uploadBgIntent);
        }
    }

    /**
     * Sends a HEAD request, so no body is downloaded, and treats any 2xx response as available. A
     * 404 means the file is missing with no error reported; other failures, such as a 500, are
     * also reported through analyticsInfo.onError. IOExceptions from execute reach the caller, and
     * the response is closed in every case.
     */
    public static boolean checkAvailability(Context context, OkHttpClient client, Uri uri,
                                            AnalyticsInfo analyticsInfo, ProcessingStage stage) throws IOException {
        boolean available = false;
        // An empty or null URI counts as unavailable without touching the network.
        if (Utils.isEmptyUri(uri)) {
            return available;
        }

        String url = uri.toString();
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(url)
                    .method("HEAD", null).build())
                    .execute();
            available = response.isSuccessful();
            if (!available && response.code() != 404) {
                analyticsInfo.onError(context, stage, response.code(), response.message());
            }
            new StringBuilder().append(available ? "Url exists: " : "Missing url: ").append(url);
        } finally {
            Utils.closeSilently(response);
        }
        return available;
    }
}
