/*
 * Renders a collage into an image file on a background worker from the intent's extras.
 * handleIntent checks the output path and reads the target-size strategy, then hands the collage
 * bundle to processCollage. processCollage rebuilds the layout, frame and stickers and sizes the
 * image loader from available memory. It then delegates rendering to ProcessorWrapper and reports
 * through a ProgressCallback. The service's callback turns those reports into sticky EventBus
 * events, and reportError is the shared path for failures.
 */
package com.norvenia.stickers.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.events.ResultErrorEvent;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.processor.ProcessorWrapper;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ResultProcessorService extends InterruptibleIntentService {

    public ResultProcessorService() {
        super("ResultProcessorService");
    }

    @Override
    protected final void handleIntent(Intent intent) {
        // A null intent is only logged; no error event is posted, because there are no extras to
        // tag one with.
        if (intent == null) {
            Log.wtf("ResultProcessor", "intent is null");
            return;
        }

        Utils.logIntent(this, intent);

        String resultFilePath = intent.getStringExtra("com.norvenia.stickers.service.ResultProcessorService.path");

        Bundle extras = intent.getExtras();
        TargetSizeStrategy targetSizeStrategy = extras.containsKey("com.norvenia.stickers.service.ResultProcessorService.target_size_strategy")
                ? (TargetSizeStrategy) extras.getParcelable("com.norvenia.stickers.service.ResultProcessorService.target_size_strategy")
                : TargetSizeStrategy.DEFAULT;

        // A missing or empty output path is reported as an error event before any rendering
        // starts.
        if (resultFilePath == null || resultFilePath.length() <= 0) {
            Log.e("ResultProcessor", "Process failed: path=" + resultFilePath);
            reportError(extras, new IllegalStateException("Can't find two images object"));
            return;
        }

        // If the collage bundle is absent, source is null and processCollage fails inside its try
        // block, so the failure still reaches the callback's onError.
        Bundle source = extras.getBundle("EXTRA_COLLAGE");

        processCollage(getApplicationContext(), source,
                resultFilePath, targetSizeStrategy, new ResultProcessorService$1(this, extras, resultFilePath));
    }

    /**
     * Public and static so it can render with any callback, not only the service's event-posting
     * one. It reports success or error to the callback, except on interruption, where it deletes
     * the partly written output and reports nothing.
     */
    public static void processCollage(Context context, Bundle source,
                                      String resultFilePath, TargetSizeStrategy targetSizeStrategy,
                                      ProgressCallback callback
    ) {

        Collage collage = new Collage();

        try {
            Utils.throwIfInterrupted(Thread.currentThread());

            ActivityManager activityManager = null;
            // Stays -1 when the memory class can't be read; the layout strategy, loader sizing and
            // processor all receive that value as it stands.
            int memoryClass = -1;
            try {
                activityManager = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                memoryClass = activityManager.getMemoryClass();
            } catch (Exception ignored) {
            }

            Uri uri = source.getParcelable("image_uri");
            collage.setLayout(targetSizeStrategy.getLayout(context, uri, memoryClass));
            collage.setBackgroundUri(uri);

            ArrayList<Bundle> list = source.getParcelableArrayList("stickers");

            // count image-based stickers to size the image loader
            int counter = 0;
            if (list != null) {
                for (Bundle stick : list) {
                    try {
                        StickerKind kind = stick.getParcelable(StickerKind.EXTRA);
                        if (kind == StickerKind.Image || kind == StickerKind.CroppedImage || kind == StickerKind.Watermark) {
                            counter++;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            IAsyncImageLoader imageLoader = null;
            if (counter > 0) {
                // Example: a display whose longer side is 2400 gives 1200; if memory allows 2000
                // for the counted images, maxSide is 2000. The result is capped at 3840 whatever
                // memory allows.
                final int maxSide = Math.min(3840, Math.max(DisplayDimension.longerSide / 2,
                        BitmapUtils.computeMaxImageSide(memoryClass, counter)));
                // With no image stickers the loader stays null, and the collage frame below is
                // also built with a null loader.
                imageLoader = new ResultProcessorService$2(context, maxSide);
            }

            CollageFrame frame = null;

            if (source.containsKey("collage_frame")) {
                String filePath = source.getString("collage_frame");
                frame = new CollageFrame(context, filePath, imageLoader);
                frame.setRatio(source.getFloat("collage_frame_adjust"));
                collage.setCollageFrame(frame);
            }

            ClipParams clipParams;
            if (source.containsKey("clip_params")) {
                clipParams = source.getParcelable("clip_params");
            } else {
                clipParams = new ClipParams();
            }

            collage.setImageAdjustment(source.getFloat("image_adjust"));
            collage.getLayout().setClipParams(clipParams);


            ArrayList<StickerDrawable> stickers = new ArrayList<>();
            if (list != null) {
                for (Bundle stickerBundle : list) {
                    Utils.throwIfInterrupted(Thread.currentThread());

                    StickerDrawable sticker = StickerDrawable.create(context, stickerBundle, imageLoader);
                    if (sticker instanceof WatermarkStickerDrawable) {
                        // Stickers showing the no-watermark image are left out of the render
                        // entirely.
                        if (WatermarkStickerDrawable.noWatermarkUri.equals(((WatermarkStickerDrawable) sticker).getImageUri())) {
                            continue;
                        }

                        ((WatermarkStickerDrawable) sticker).dirty = true;
                    }
                    sticker.hasFocusBorder = false;
                    sticker.setClipParams(clipParams);

                    // Each cropped sticker goes to index 0, so several of them end up in reverse
                    // order: cropped A then B gives [B, A, others].
                    if (sticker instanceof CroppedImageStickerDrawable) {
                        //manually add cropped image sticker at the beginning of stickers
                        stickers.add(0, sticker);
                    } else {
                        stickers.add(sticker);
                    }
                }
            }

            // Taken before rendering, so the logged time covers only processMedia and the steps
            // after it.
            long start = System.currentTimeMillis();

            ProcessorWrapper.processMedia(context, memoryClass,
                    resultFilePath, collage, callback, stickers);

            collage.setResultPath(resultFilePath);

            // A collage that already has a create time only has its time increased; otherwise the
            // current time is recorded.
            if (collage.getCreateTime() > 0) {
                collage.increaseTime();
            } else {
                collage.setCreateTime(System.currentTimeMillis());
            }

            // If onSuccess throws, the Throwable handler below also calls onError for the same
            // run.
            callback.onSuccess(resultFilePath);

            try {
                Size size = BitmapUtils.getImageSizeFromPath(resultFilePath);
                // Example: a 4000x3000 result gives 12.0 MP. Any failure here is ignored, since
                // success was already reported.
                float mp = (size.height * size.width) / 1000000f;
                long processingTime = System.currentTimeMillis() - start;
                AnalyticsHelper.logProcessingTime(context,
                        String.format(Locale.US, "%.1f MP", mp),
                        processingTime);
            } catch (Exception e) {
            }
        } catch (InterruptedException e) {
            // Deletes the partial file on cancellation; no callback is invoked, so no error event
            // is posted.
            new File(resultFilePath).delete();
        } catch (Throwable t) {
            t.printStackTrace();
            callback.onError(t);
        }
    }

    static void reportError(Bundle extras, Throwable t) {
        // Sticky, so a screen that subscribes after the failure still receives the error.
        EventBus.getDefault().postSticky(new ResultErrorEvent(extras, t));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives only through started intents.
        return null;
    }

}
