/*
 * Foreground service that prepares a local media file for sharing on a worker thread and reports
 * the outcome as a sticky ShareEvent or ShareErrorEvent on the default EventBus. start packs every
 * input into extras. onStartCommand either begins a new session, with a progress notification and
 * a fresh thread, or handles a session action that stops the matching session. Only the thread of
 * the latest session may stop the service, which is decided by comparing its session id with
 * currentSessionId. saveSource writes the source to the target file, rendering the collage first
 * when stickers or a very short video call for it.
 */
package com.norvenia.photolab.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.gif.GifToMp4Converter;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.service.ResultProcessorService;
import com.norvenia.stickers.utils.FileExtension;

import java.io.BufferedInputStream;
import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class Share extends BaseService {
    public static final String TAG = Utils.getTag(Share.class);

    /**
     * Worker of the most recent session; it is replaced on each new share and interrupted in
     * onDestroy if still alive.
     */
    private Thread thread;
    /**
     * Stays -1 until the first share. Workers compare their own id against it before calling
     * stopSelf, so a superseded worker never stops the service a newer session is using.
     */
    double currentSessionId = -1.0d;

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() with SessionId:" + this.currentSessionId);
        // Removes the foreground notification before the worker is interrupted.
        stopForeground(true);

        if (thread != null) {
            if (thread.getState() != Thread.State.TERMINATED) {
                thread.interrupt();
            }
            thread = null;
        }

        super.onDestroy();
    }

    /**
     * The extra keys written here must match those read in the worker. When imageUri is empty, the
     * worker builds the local file itself from resultMediaUri, the "EXTRA_COLLAGE" bundle and
     * cacheName.
     */
    public static void start(Context context, Uri resultMediaUri, Uri imageUri, Bundle extras,
                             String cacheName, double sessionId, boolean convertGifToVideo,
                             Intent shareIntent, ResolveInfo resolveInfo) {
        final Intent intent = new Intent(context, Share.class);
        intent.putExtra("result_uri", resultMediaUri);
        intent.putExtra("local_share_uri", imageUri);
        intent.putExtra("EXTRA_COLLAGE", extras);
        intent.putExtra("file_name", cacheName);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("is_need_video", convertGifToVideo);

        intent.putExtra("share_intent", shareIntent);
        intent.putExtra("share_resolve_info", resolveInfo);

        CompatibilityHelper.startServiceCompat(context, intent);
    }

    /**
     * Goes through startSessionService with this id. onStartCommand treats intents for which
     * isSessionAction holds as requests about an existing session.
     */
    public static void stopSession(Context context, double sessionId) {
        startSessionService(context, sessionId, Share.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        final Bundle args = intent == null ? null : intent.getExtras();
        // Without a session id the intent is ignored. The service stops only if no worker is still
        // running, so a share in progress is not cut off.
        if (args == null || !args.containsKey("session_id")) {
            Log.e(TAG, "Invalid input data: " + intent);
            if (thread == null || thread.getState() == Thread.State.TERMINATED) {
                stopSelf();
            }
            return START_REDELIVER_INTENT;
        }

        // Captured before thread may be replaced, so the earlier worker can be interrupted after
        // the new one starts.
        Thread previousThread = thread;

        final double sessionId = args.getDouble("session_id");

        // A session action for a different id is ignored. One for the current id calls stopSelf,
        // and because thread is not replaced in this branch, the running worker is also the
        // previous thread interrupted below.
        if (isSessionAction(args)) {
            if (this.currentSessionId != sessionId) {
                if (thread == null || thread.getState() == Thread.State.TERMINATED) {
                    stopSelf();
                }
                return START_REDELIVER_INTENT;
            } else {

                Log.i(TAG, "Interrupt current processing with sessionId: " + sessionId);

                stopSelf();
            }
        } else {
            // From here on, any older worker fails its id check and leaves stopping the service to
            // this session.
            this.currentSessionId = sessionId;

            Intent notificationIntent = ShareActivity.createIntent(this);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("from_foreground_notification", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            final String title = getString(R.string.share_notification_title);

            NotificationCompat.Builder mBuilder = NotificationUtils.createSharingNotification(this);
            mBuilder.setContentIntent(pendingIntent);

            NotificationCompat.Builder progressBuilder = mBuilder
                    .setTicker(title)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification_processing)
                    .setWhen(System.currentTimeMillis())
                    .setProgress(0, 0, true);

            progressBuilder.setCategory("progress");
            // Priority 2 is NotificationCompat.PRIORITY_MAX.
            progressBuilder.setPriority(2);

            NotificationCompat.Builder ongoingBuilder = progressBuilder.setAutoCancel(true);
            ongoingBuilder.setOngoing(true);

            // A fixed notification id means a new session replaces the notification of the
            // previous one instead of adding another.
            startForeground(1756313776, ongoingBuilder.build());

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker reads the extras captured from this start command, not later
                        // intents.
                        Bundle extras = args;
                        double sessionId = extras.getDouble("session_id");
                        Uri resultUri = extras.getParcelable("result_uri");
                        Uri localShareUri = extras.getParcelable("local_share_uri");
                        String cacheName = extras.getString("file_name");
                        boolean convertGifToVideo = extras.getBoolean("is_need_video");

                        Uri videoShareUri = null;
                        try {
                            // Validation failures throw IllegalArgumentException, which the inner
                            // catch turns into a ShareErrorEvent for this session.
                            if (Utils.isEmptyUri(resultUri)) {
                                throw new IllegalArgumentException("Invalid result uri");
                            }

                            if (TextUtils.isEmpty(cacheName)) {
                                throw new IllegalArgumentException("Invalid cache name");
                            }

                            // With no ready local file, the result is saved into the cache under
                            // cacheName. The collage bundle decides through hasStickers whether it
                            // must be rendered.
                            if (Utils.isEmptyUri(localShareUri)) {
                                File destination = new File(Utils.getCacheDir(Share.this), cacheName);
                                Bundle bundle = extras.getBundle("EXTRA_COLLAGE");
                                boolean hasStickers = CollageView.hasStickers(bundle);
                                saveSource(Share.this, hasStickers, resultUri, bundle, destination, true);
                                localShareUri = Uri.fromFile(destination);
                            }

                            if (convertGifToVideo) {
                                try {
                                    // String.replace swaps every "gif" in the name, so "share.gif"
                                    // becomes "share.mp4".
                                    File destination = new File(Utils.getCacheDir(Share.this), cacheName.replace("gif", "mp4"));
                                    new GifToMp4Converter().convert(getApplicationContext(), localShareUri, destination.toString());
                                    videoShareUri = Uri.fromFile(destination);
                                } catch (Throwable e) {
                                    Log.e(TAG, "Converting gif to video failed, use gif", e);
                                    // On conversion failure the GIF itself is shared in place of a
                                    // video, so the share still succeeds.
                                    videoShareUri = localShareUri;
                                }
                            }

                            // Posted sticky, so a subscriber that registers after the work
                            // finishes still receives it, along with the original share intent and
                            // resolve info.
                            EventBus.getDefault().postSticky(new ShareEvent(sessionId, localShareUri, videoShareUri,
                                    (Intent) extras.getParcelable("share_intent"),
                                    (ResolveInfo) extras.getParcelable("share_resolve_info")));
                        } catch (Throwable th) {
                            EventBus.getDefault().postSticky(new ShareErrorEvent(sessionId, th));
                        }
                    } catch (Throwable th) {
                        if (sessionId == currentSessionId) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sessionId == currentSessionId) {
                                        stopSelf();
                                    }
                                }
                            });
                        }
                        throw th;
                    }
                    // The id is checked again inside the posted runnable because a new share may
                    // start between posting and running; stopping then would kill the newer
                    // session.
                    if (sessionId == currentSessionId) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (sessionId == currentSessionId) {
                                    stopSelf();
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }

        // Interrupting the earlier worker leaves only the newest session's thread running.
        if (previousThread != null && previousThread.getState() != Thread.State.TERMINATED) {
            try {
                previousThread.interrupt();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * The output type comes from the source extension, defaulting to "jpg". Rendering through
     * processCollage is forced when there are stickers, or for an MP4 under 3000 ms with no
     * stickers, provided video processing is supported. For example, a 2500 ms video is rendered
     * while a 4000 ms one is copied as is. When forced, the raw copy goes to a temp file and the
     * rendered result to appSpecificPath; otherwise the source is written straight to
     * appSpecificPath.
     */
    public static void saveSource(final Context context, boolean hasStickers, Uri source,
                                  Bundle bundle, File appSpecificPath, boolean isShare) throws Exception {
        String type = FileExtension.getUriExtensionOrDefault(source, "jpg");
        boolean isVideo = FileExtension.isMp4(type);
        boolean ppAllowed = !isVideo || Utils.isVideoProcessingSupported(); // video only where supported

        // stickers require processing the whole collage
        boolean forceInvalidation = hasStickers && ppAllowed;

        if (isVideo && ppAllowed && !hasStickers) {
            Log.i(TAG, "Video has no stickers, check 3sec. duration");
            // If the duration cannot be read or parsed, the error is only printed and the video is
            // copied unchanged.
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, source);
                    String parsed = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long duration = Long.parseLong(parsed);
                    Log.i(TAG, "Video duration ms: " + duration);
                    if (duration < 3000) {
                        forceInvalidation = true;
                        Log.i(TAG, "Video too short, looping");
                    }
                } finally {
                    retriever.release();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        File destination;
        if (forceInvalidation) {
            // The temp name depends on isShare, so a share and a download running together do not
            // overwrite each other's source copy.
            String cropFile = isShare ? "share_src_temp." : "download_src_temp.";
            destination = new File(Utils.getCacheDir(context), cropFile + type);
        } else {
            destination = appSpecificPath;
        }

        // GIF and video bytes are copied unchanged to keep animation and audio; still images are
        // decoded and saved through Glide without using its disk cache.
        if (FileExtension.isGif(type) || isVideo) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(context.getContentResolver().openInputStream(source));
                Utils.copyToFile(is, destination);
            } finally {
                Utils.closeSilently(is);
            }
        } else {
            GlideUtils.saveToFile(context, source, destination, DiskCacheStrategy.NONE);
        }

        if (forceInvalidation) {
            // The bundle must be non-null whenever rendering is forced, since the temp file's URI
            // is stored into it as "image_uri".
            bundle.putParcelable("image_uri", Uri.fromFile(destination));
            ResultProcessorService.processCollage(
                    context, bundle, appSpecificPath.toString(), TargetSizeStrategy.USE_BACKGROUND_SIZE,
                    new ProgressCallback() {

                        @Override
                        public final void onSuccess(String localPath) {
                        }

                        @Override
                        public final void onError(Throwable th) {
                            Log.e(TAG, "Processing result: Error", th);
                            // A processing error is logged and converted into a RuntimeException
                            // carrying the localized no-image message.
                            throw new RuntimeException(context.getString(R.string.error_no_image));
                        }

                        @Override
                        public final void onProgress(int progress) {

                        }
                    });
            // The temp source copy is removed after processCollage returns; the rendered file at
            // appSpecificPath stays.
            destination.delete();
        }
    }

}
