package com.norvenia.stickers.gif;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import com.norvenia.stickers.video.Mp4Writer;
import com.norvenia.stickers.video.VideoUtils;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Turns an animated GIF into an H.264 MP4 of the same frames and timing, e.g. for apps that share
 * videos but not GIFs.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GifToMp4Converter {
    /**
     * GIF frames without a delay are shown this long, as browsers do.
     */
    private static final int DEFAULT_FRAME_MS = 100;

    /**
     * Writes the GIF at gifUri as an MP4 file at destinationPath. The size is rounded down to
     * multiples of 16; transparent parts become black.
     */
    public void convert(Context context, Uri gifUri, String destinationPath) throws Exception {
        GifDrawable gif = new GifDrawable(context.getContentResolver(), gifUri);
        Mp4Writer writer = null;
        try {
            int frames = gif.getNumberOfFrames();
            Point size = VideoUtils.alignSize(gif.getIntrinsicWidth(), gif.getIntrinsicHeight());
            int totalMs = 0;
            for (int i = 0; i < frames; i++) {
                totalMs += frameMs(gif, i);
            }
            int frameRate = Math.max(1, Math.round(frames * 1000f / Math.max(1, totalMs)));
            writer = new Mp4Writer(destinationPath, size.x, size.y, frameRate);

            Bitmap frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Rect target = new Rect(0, 0, size.x, size.y);
            long ptsUs = 0;
            for (int i = 0; i < frames; i++) {
                Bitmap gifFrame = gif.seekToFrameAndGet(i);
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(gifFrame, null, target, paint);
                writer.addFrame(frame, ptsUs);
                ptsUs += frameMs(gif, i) * 1000L;
            }
            writer.finish();
        } finally {
            if (writer != null) {
                writer.release();
            }
            gif.recycle();
        }
    }

    private static int frameMs(GifDrawable gif, int index) {
        int duration = gif.getFrameDuration(index);
        return duration > 0 ? duration : DEFAULT_FRAME_MS;
    }
}
