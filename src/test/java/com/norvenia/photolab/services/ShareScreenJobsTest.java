/*
 * Opens ShareActivity with an intent from shareIntent and checks three jobs end to end. These are
 * saving to Pictures/PhotoLab with the editor's stickers drawn in, sending the result to a share
 * target, and saving with a watermark for an unpaid user. Each test advances the main looper
 * through idle and runs the service the screen started with DownloadToGalleryTest.runStarted. It
 * then decodes the output and inspects its pixels. jpeg and png write solid-color bitmaps used as
 * results and stickers.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The share screen as the result screen opens it (ResultMenuItemClickListener: the result, its
 * template and the editor's collage bundle).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WaitingSystemClock.class)
public class ShareScreenJobsTest {

    /**
     * As a JUnit rule field, a new StandInServer is created for each test method.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /** Text and a sticker put on a 480x640 result are in the picture saved to Pictures/PhotoLab, in the result's shape. */
    @Test
    public void savedPictureHoldsTextAndStickerInTheResultsShape() throws Exception {
        Application app = AppHost.boot();
        // Saving into the public Pictures folder needs the write permission granted on the shadow
        // application.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File sticker = png(new File(app.getCacheDir(), "sticker.png"), 64, 64, Color.RED);
        Uri result = Uri.fromFile(jpeg(new File(app.getCacheDir(), "result.jpg"), 480, 640, Color.GRAY));

        // The editor's state: an image sticker in the middle, blue text along the bottom.
        Bundle image = new Bundle();
        PlusEditor.putStickerDefaults(image, StickerKind.Image, 0.4f);
        // image_uri points the sticker at the 64x64 red PNG, so red pixels in the middle of the
        // output show that it was drawn.
        image.putParcelable("image_uri", Uri.fromFile(sticker));
        TextStickerDrawable text = new TextStickerDrawable(app, "Hello", TextStyle.getDefaultTextStyle());
        text.setColor(Color.BLUE);
        // The rect is given in fractions of the result: 0.1 to 0.9 across and 0.75 to 0.95 down.
        // On a 480x640 picture that is x 48 to 432 and y 480 to 608, the area scanned below.
        text.setRect(new RectF(0.1f, 0.75f, 0.9f, 0.95f));
        ArrayList<Bundle> stickers = new ArrayList<>();
        stickers.add(image);
        // saveState turns the text drawable into a Bundle, so both stickers travel in one list.
        stickers.add(text.saveState());
        Bundle collage = new Bundle();
        collage.putParcelable("image_uri", result);
        // The collage bundle names the result as its image and carries the sticker list. It is
        // passed to shareIntent as the collage argument.
        collage.putParcelableArrayList("stickers", stickers);

        // setup runs the activity through create, start and resume. watermarkRemoved is true here,
        // while the unpaid-user test passes false and expects a watermark.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, shareIntent(result, collage, true)).setup().get();
        idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
        DownloadToGallery service = DownloadToGalleryTest.runStarted(DownloadToGallery.class);

        File[] saved = DownloadToGalleryTest.awaitSaved(length -> length > 0);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
        // The center (240, 320) lies under the middle sticker. The check wants strong red and
        // little green, which the gray background (Color.GRAY, 0x88 in each channel) fails.
        int center = picture.getPixel(240, 320);
        assertTrue("sticker in the middle, found " + Integer.toHexString(center), Color.red(center) > 0xC0 && Color.green(center) < 0x40);
        int textPixels = 0;
        // Counts strongly blue, weakly red pixels inside the text rect. Requiring more than 50
        // means a few off-color pixels are not enough to pass.
        for (int y = 480; y < 608; y++) {
            for (int x = 48; x < 432; x++) {
                int c = picture.getPixel(x, y);
                if (Color.blue(c) > 0xC0 && Color.red(c) < 0x60) textPixels++;
            }
        }
        assertTrue("text along the bottom, found " + textPixels, textPixels > 50);
        service.executor.shutdownNow();
    }

    /** A tapped share target gets a SEND intent whose stream the target can read: the result, rendered. */
    @Test
    public void sharedIntentCarriesTheResultAsAReadableStream() throws Exception {
        Application app = AppHost.boot();
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.name = "com.example.chat.SendActivity";
        target.activityInfo.packageName = "com.example.chat";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), target);
        Uri result = Uri.fromFile(jpeg(new File(app.getCacheDir(), "shared.jpg"), 480, 640, Color.GRAY));

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, shareIntent(result, null, true)).setup().get();
        // The share list fills after the looper runs, so the loop idles until there are two rows
        // or 10 seconds pass.
        RecyclerView list = activity.findViewById(R.id.share_list).findViewById(R.id.recyclerView);
        long end = System.currentTimeMillis() + 10000;
        while (list.getChildCount() < 2 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("the download row and the chat app", 2, list.getChildCount());
        // Row 1 is the chat app; row 0 is the download row, as the assertion message says.
        list.getChildAt(1).performClick();
        // Clicking a target starts the Share service, which is run here so that the stream gets
        // rendered.
        DownloadToGalleryTest.runStarted(Share.class);

        Intent sent = null;
        end = System.currentTimeMillis() + 10000;
        while (sent == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
            // getNextStartedActivity returns null until the activity has started something, so
            // polling continues until the SEND intent appears.
            sent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing sent", sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getComponent().getPackageName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream through the content resolver and decoding it shows that a reader of
        // the URI gets the whole 480x640 image.
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream));
        assertEquals(480, shared.getWidth());
        assertEquals(640, shared.getHeight());
    }

    /** An unpaid user's save keeps the watermark that the served config names (the rewarded video that would drop it finds no fill). */
    @Test
    public void unpaidSaveKeepsTheWatermark() throws Exception {
        Application app = AppHost.boot();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A config update is requested and SyncConfigService run, then the loop waits until
        // Settings.getWatermark returns non-null. This makes the watermark from the served config
        // available before the screen opens.
        SyncConfigService.startUpdate(app, true, "test");
        DownloadToGalleryTest.runStarted(SyncConfigService.class);
        long end = System.currentTimeMillis() + 20000;
        while (Settings.getWatermark(app) == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertNotNull("no watermark in the served config", Settings.getWatermark(app));
        Uri result = Uri.fromFile(jpeg(new File(app.getCacheDir(), "unpaid.jpg"), 480, 640, Color.GRAY));

        // watermarkRemoved is false here, so the screen is expected to place a watermark sticker,
        // which hasWatermarkSticker then confirms.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, shareIntent(result, null, false)).setup().get();
        ShareFragment fragment = (ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.share_content);
        idle();
        assertTrue("the watermark is on the result", fragment.hasWatermarkSticker());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
        DownloadToGallery service = DownloadToGalleryTest.runStarted(DownloadToGallery.class);

        Bitmap picture = BitmapFactory.decodeFile(DownloadToGalleryTest.awaitSaved(length -> length > 0)[0].getPath());
        assertEquals(480, picture.getWidth());
        int marked = 0;
        // Samples every fourth pixel in both directions, 120 by 160 points. It counts those whose
        // summed channel distance from gray 0x888888 exceeds 60, and more than 20 such points
        // counts as a watermark in the saved file.
        for (int y = 0; y < 640; y += 4) {
            for (int x = 0; x < 480; x += 4) {
                int c = picture.getPixel(x, y);
                if (Math.abs(Color.red(c) - 0x88) + Math.abs(Color.green(c) - 0x88) + Math.abs(Color.blue(c) - 0x88) > 60) marked++;
            }
        }
        assertTrue("watermark pixels in the saved picture: " + marked, marked > 20);
        service.executor.shutdownNow();
    }

    /** The intent that ResultMenuItemClickListener opens the share screen with. */
    static Intent shareIntent(Uri result, Bundle collage, boolean watermarkRemoved) {
        Application app = RuntimeEnvironment.getApplication();
        // Template 7 with the tag tpl_7 and a JPEG result type, wrapped in a single composition
        // step with no crops.
        TemplateModel template = new TemplateModel(7L, "Test", false, false, false, false, false, false,
                false, false, false, false, 1, new float[][]{{1f}}, false, false, null, "tpl_7", 0,
                TemplateModel.RESULT_TYPE_JPEG, false, false, false, null, 1, null,
                null, 1f, null, 1f, null, null, 1f);
        ArrayList<CompositionStep> steps = new ArrayList<>();
        steps.add(new CompositionStep(template, new ArrayList<CropNRotateModel>()));
        // The processing event uses the result for both of its URIs, with kind IMAGE and session
        // 5, the same session passed to createIntentWithExtras.
        ProcessingResultEvent event = new ProcessingResultEvent(5d, ProcessingResultEvent.Kind.IMAGE, result, result,
                "", steps, new Bundle(), 0);
        return ShareActivity.createIntentWithExtras(app, 5d, template, event, collage, null, null,
                watermarkRemoved, "save_to_device", null);
    }

    static void idle() {
        // idleFor advances the main looper clock by 500 ms, so delayed tasks due in that window
        // run as well as those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static File jpeg(File file, int width, int height, int color) throws Exception {
        return write(file, width, height, color, Bitmap.CompressFormat.JPEG);
    }

    static File png(File file, int width, int height, int color) throws Exception {
        return write(file, width, height, color, Bitmap.CompressFormat.PNG);
    }

    private static File write(File file, int width, int height, int color, Bitmap.CompressFormat format) throws Exception {
        // The bitmap is filled with one color, compressed at quality 100 into memory, then written
        // in one call, so the file is complete when write returns.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }
}
