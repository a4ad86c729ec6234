/*
 * Drives the DownloadToGallery service directly and checks the file it writes under the public
 * Pictures/PhotoLab folder. runStarted takes intents recorded by Robolectric's shadow application
 * until one targets the wanted class, then builds that service with the intent and runs one start
 * command. awaitSaved advances the main looper and polls the folder for a single finished file.
 * Other tests in this package reuse GIF, runStarted and awaitSaved, and each test here shuts the
 * service's executor down at the end.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** A result saved from the share screen lands in Pictures/PhotoLab with the result's bytes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadToGalleryTest {

    /** A 1x1 GIF, as a GIF effect result. */
    static final byte[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    /** Hands the first start of {@code service} (the app also starts others on launch) to a new instance. */
    static <T extends android.app.Service> T runStarted(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        do {
            // getNextStartedService consumes each intent, so intents skipped for other services
            // are gone for later calls. A null means the queue ran dry before the wanted service
            // appeared, and the assertion fails.
            started = shadowOf(app).getNextStartedService();
            assertNotNull(service.getSimpleName() + " not started", started);
        } while (!service.getName().equals(started.getComponent().getClassName()));
        // Under Robolectric, start only records the intent. The service does not run until it is
        // built here, with flags 0 and start id 1 passed to onStartCommand.
        return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
    }

    /** Waits (up to 10 s) until Pictures/PhotoLab holds one file whose length is done, and returns its listing. */
    static File[] awaitSaved(java.util.function.LongPredicate lengthDone) throws InterruptedException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoLab");
        File[] saved = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper by 50 ms, so tasks posted to the main thread
            // during the save get run between polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            saved = folder.listFiles();
            // Exactly one file whose length passes the predicate ends the wait. No file, two
            // files, or a length the predicate rejects keeps polling until the deadline.
            if (saved != null && saved.length == 1 && lengthDone.test(saved[0].length())) break;
            Thread.sleep(50);
        }
        // After a timeout, these assertions report a missing folder or a wrong file count instead
        // of returning a bad listing.
        assertNotNull("no Pictures/PhotoLab folder", saved);
        assertEquals(1, saved.length);
        return saved;
    }

    @Test
    public void savesResultIntoPicturesPhotoLab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File result = new File(app.getCacheDir(), "result.gif");
        Files.write(result.toPath(), GIF);

        // As ShareActivity.saveToDevice: the raw result, no collage state, DownloadDoneEvent instead of toasts.
        DownloadToGallery.start(app, 7d, Uri.fromFile(result), null, false);
        DownloadToGallery service = runStarted(DownloadToGallery.class);

        // Waiting for exactly GIF.length bytes keeps the byte comparison from reading a partly
        // written copy.
        File[] saved = awaitSaved(length -> length == GIF.length);
        assertTrue(saved[0].getName().endsWith(".gif"));
        assertArrayEquals(GIF, Files.readAllBytes(saved[0].toPath()));
        // shutdownNow stops the service's executor threads so they do not outlive the test.
        service.executor.shutdownNow();
    }

    /** A JPEG result is re-encoded through Share.saveSource (Glide), not copied. */
    @Test
    public void savesJpegResultThroughGlide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File result = new File(app.getCacheDir(), "result.jpg");
        // The 64x48 size is what the decoded copy is checked against, so re-encoding must keep the
        // dimensions.
        android.graphics.Bitmap source = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(result)) {
            source.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
        }

        DownloadToGallery.start(app, 8d, Uri.fromFile(result), null, false);
        DownloadToGallery service = runStarted(DownloadToGallery.class);

        // A re-encoded JPEG has no known length, so any non-empty file ends the wait.
        File[] saved = awaitSaved(length -> length > 0);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        android.graphics.Bitmap copy = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(64, copy.getWidth());
        assertEquals(48, copy.getHeight());
        service.executor.shutdownNow();
    }
}
