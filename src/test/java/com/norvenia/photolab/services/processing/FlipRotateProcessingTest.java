/*
 * Checks that server processing applies a crop, a flip and a rotation the same way the app's Crop
 * transformation draws them. The test paints an 80x40 photo in four gray quadrants and uploads it.
 * It processes the photo with the mono_classic template and a crop model holding the right three
 * quarters, a vertical flip and a 180-degree turn. The fetched result is compared with
 * Crop.transform applied locally to the original at 60x40, first by size and then by the red
 * channel at sampled points.
 */
package com.norvenia.photolab.services.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * A photo cropped, flipped and turned on the crop screen comes back from processing on the
 * stand-in server as the crop screen's own transformation (Crop) shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipRotateProcessingTest {

    @Rule
    public final StandInServer server = new StandInServer();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void processedPhotoIsCroppedFlippedAndTurnedAsTheCropScreenShowsIt() throws Exception {
        // An 80x40 photo of four grey quadrants, which the grey template keeps apart.
        Bitmap photo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Four gray levels at least 0x40 apart make each quadrant recognizable after grayscale
        // processing.
        int[] greys = {0x20, 0x70, 0xB0, 0xF0};
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.rgb(greys[i], greys[i], greys[i]));
            // i % 2 picks the column and i / 2 the row, giving 40x20 quadrants: i = 0 top-left
            // 0x20, 1 top-right 0x70, 2 bottom-left 0xB0, 3 bottom-right 0xF0.
            new Canvas(photo).drawRect(i % 2 * 40, i / 2 * 20, i % 2 * 40 + 40, i / 2 * 20 + 20, paint);
        }
        File file = new File(app.getCacheDir(), "quadrants.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Uri source = Uri.fromFile(file);
        SizedImageUri remote = CacheAndUpload.uploadToRemote(app, source, source, null,
                AnalyticsEvent.ProcessingStage.Upload_1);

        // The right three quarters, mirrored top to bottom, then turned upside down (at a quarter
        // turn, mirroring on the wrong axis after the turn would look the same).
        CropNRotateBase crop = new CropNRotateBase();
        // In fractions, 0.25 to 1 across keeps x 20 to 80 of the 80-pixel width, a 60x40 region,
        // which is why the local render is asked for 60x40.
        crop.cropRect = new RectF(0.25f, 0f, 1f, 1f);
        crop.flip = CropNRotateBase.FLIP_VERTICAL;
        crop.rotateDegrees = 180;
        CropNRotateModel model = new CropNRotateModel(new ImageUriPair(new SizedImageUri(source, null), null, remote), crop);
        // mono_classic is grayscale in server-data.json.
        TemplateModel template = new TemplateModel(2L, "Classic B&W", false, false, false, false, false, false,
                false, false, false, false, 1, new float[][]{{1f}}, false, false, null, "mono_classic", 0,
                TemplateModel.RESULT_TYPE_JPEG, false, false, false, null, 1, null,
                null, 1f, null, 1f, null, null, 1f);
        // toImageProcessModel derives the process model from the crop model, so both arrays
        // describe the same photo and transformation.
        ProcessorState state = new ProcessorState(app, 1.0, new ImageProcessModel[]{model.toImageProcessModel()},
                template, null, AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.Template),
                new CropNRotateModel[]{model}, 1, 0, 0, false);
        Uri result;
        while ((result = state.fetchResultUri()) == null) {
            // polled again, as OpeProcessor does
        }
        Bitmap processed;
        try (InputStream in = new URL(result.toString()).openStream()) {
            processed = BitmapFactory.decodeStream(in);
        }

        // Glide's BitmapPoolAdapter holds no bitmaps, so transform allocates fresh ones for the
        // local rendering of the crop, flip and turn.
        Bitmap shown = new Crop(crop, false).transform(new BitmapPoolAdapter(), photo, 60, 40);
        assertEquals(60, shown.getWidth());
        assertEquals(shown.getWidth() + "x" + shown.getHeight(), processed.getWidth() + "x" + processed.getHeight());
        // Samples the centers of a 10-pixel grid starting at 5: six columns and, for a 40-pixel
        // height, four rows. A tolerance of 24 absorbs JPEG and grayscale rounding yet stays well
        // under the 0x40 gap between quadrant grays.
        for (int y = 5; y < shown.getHeight(); y += 10) {
            for (int x = 5; x < shown.getWidth(); x += 10) {
                // Only red is compared, since the gray quadrants carry close to the same value in
                // every channel.
                int expected = Color.red(shown.getPixel(x, y));
                int actual = Color.red(processed.getPixel(x, y));
                assertTrue("at " + x + "," + y + ": " + actual + " for " + expected, Math.abs(expected - actual) < 24);
            }
        }
    }
}
