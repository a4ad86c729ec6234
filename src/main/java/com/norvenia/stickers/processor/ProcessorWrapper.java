/*
 * Picks an encoder from the save path's extension and holds the drawing routine that the JPEG and
 * video encoders use to place stickers and the collage frame on a canvas. processMedia stores the
 * requested quality in a static field that the JPEG strip encoder reads, so the value persists
 * until the next call. It returns an ExifData object that is not filled in here. drawCollage works
 * in a coordinate space scaled to a given full output size and shifted by a vertical offset, which
 * lets it draw into a single strip.
 */
package com.norvenia.stickers.processor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norvenia.stickers.controls.CroppedImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.Utils;

import java.util.List;

public class ProcessorWrapper {

    /**
     * Shared filtering paint, also used by the JPEG encoder to draw decoded background regions.
     */
    static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    static int quality = 40;

    public static ExifData processMedia(Context context, int q, String savePath, Collage collage
            , ProgressCallback progressCallback, List<StickerDrawable> stickerList) throws Exception {

        quality = q;

        ExifData imageMeta = new ExifData();

        String ext = FileExtension.getExtensionFromUrl(savePath);

        // An MP4 path goes to the video encoder only when video is supported; otherwise it falls
        // through to the JPEG encoder.
        if (FileExtension.isMp4(ext) && Utils.isVideoSupported()) {
            new VideoProcessor();
            VideoProcessor.processVideo(context, savePath, collage, stickerList);
        } else if (FileExtension.isGif(ext)) {
            new GifProcessor();
            GifProcessor.encodeAnimatedGif(context, savePath, collage, stickerList);
        } else {
            new LayoutProcessor();
            LayoutProcessor.encodeCollage(context, savePath, collage, progressCallback, stickerList);
        }

        return imageMeta;

    }

    /**
     * True only when the short side is under 600 and the long side is under 900: 599x899 passes,
     * 599x900 does not.
     */
    public static boolean isSmallSize(int width, int height) {
        return Math.min(width, height) < 600 && Math.max(width, height) < 900;
    }

    public static void drawCollage(Canvas canvas, int offsetY, int stripRectWidth, int stripRectHeight, List<StickerDrawable> stickerList, Collage collage) {
        // Shifting by -offsetY puts the strip's first row at canvas row 0; the saved count
        // restores the canvas at the end.
        Matrix translate = new Matrix();
        translate.postTranslate(0, -offsetY);
        int rectSaveCount = canvas.save();
        canvas.concat(translate);

        Matrix scaleXYclip = new Matrix();
        // Maps unit coordinates onto the full output size. Stickers with a clip use a copy of this
        // scale adjusted by the layout's outer margin, and each matrix is passed together with its
        // inverse.
        scaleXYclip.postScale(stripRectWidth, stripRectHeight);
        Matrix scaleXYclipInvert = new Matrix();
        scaleXYclip.invert(scaleXYclipInvert);

        ClipParams clipParams = collage.getLayout().getClipParams();

        Matrix xClipScaled = new Matrix(scaleXYclip);
        RectF layoutRectF = new RectF(0, 0, stripRectWidth, stripRectHeight);
        StickersImageView.applyOuterMargin(clipParams, layoutRectF, xClipScaled, new Matrix(), new RectF());

        Matrix xClipScaledInvert = new Matrix();
        xClipScaled.invert(xClipScaledInvert);

        CollageFrame collageFrame = collage.getCollageFrame();
        boolean needDrawFrame = collageFrame != null;

        if (stickerList != null && stickerList.size() > 0) {
            // All shadows are drawn in a pass before any sticker, so no sticker is covered by
            // another sticker's shadow.
            if (clipParams.getOutShadow() > 0) {
                for (StickerDrawable s : stickerList) {
                    s.drawShadow(canvas, s.hasClip()
                            ? xClipScaled : scaleXYclip, false);
                }
            }

            for (StickerDrawable s : stickerList) {

                // The frame is drawn above cropped images but below all other stickers
                if (needDrawFrame && s instanceof CroppedImageStickerDrawable == false) {
                    collageFrame.draw(canvas, layoutRectF);
                    needDrawFrame = false;
                }


                s.drawSticker(canvas,
                        s.hasClip()
                                ? xClipScaled : scaleXYclip,
                        s.hasClip()
                                ? xClipScaledInvert : scaleXYclipInvert);
            }
        }
        // Reached when the list is null or empty, or when every sticker is a cropped image, so the
        // frame ends up on top.
        if (needDrawFrame) {
            collageFrame.draw(canvas, layoutRectF);
        }
        canvas.restoreToCount(rectSaveCount);
    }
}
