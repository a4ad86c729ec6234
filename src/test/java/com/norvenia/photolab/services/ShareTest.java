/*
 * Runs the Share service on a GIF result and follows its output to the SEND intent. The test
 * starts Share with a unique PhotoLab_app_fx_ file name and runs it with runStarted, then polls
 * EventBus sticky events. A sticky ShareErrorEvent fails at once with its error, and a sticky
 * ShareEvent ends the wait. ShareActivity.attachStream then builds the outgoing intent, which must
 * point through the app's FileProvider at a byte-identical copy named fileName in the cache.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The Share service renders the result into the cache, and the SEND intent carries it through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void rendersResultAndSendsItThroughFileProvider() throws Exception {
        Application app = AppHost.boot();
        File result = new File(app.getCacheDir(), "result.gif");
        Files.write(result.toPath(), DownloadToGalleryTest.GIF);

        // The target and SEND intent as ShareListFragment hands them to ShareActivity.shareTo.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.name = "com.example.chat.SendActivity";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.chat";
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        // System.nanoTime makes the name differ from run to run, so a file left by an earlier run
        // does not share it.
        String fileName = "PhotoLab_app_fx_" + System.nanoTime() + ".gif";
        // Session id 3 given here is what the ShareEvent is checked to carry back.
        Share.start(app, Uri.fromFile(result), null, null, fileName, 3d, false, send, target);
        DownloadToGalleryTest.runStarted(Share.class);

        ShareEvent event = null;
        long end = System.currentTimeMillis() + 10000;
        while (event == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShareErrorEvent error = EventBus.getDefault().getStickyEvent(ShareErrorEvent.class);
            // Checking the error event first turns a failed render into an immediate failure
            // carrying its message, rather than a 10-second timeout.
            if (error != null) throw new AssertionError(error.error);
            event = EventBus.getDefault().getStickyEvent(ShareEvent.class);
            Thread.sleep(50);
        }
        assertNotNull("no ShareEvent", event);
        assertEquals(3d, event.sessionId, 0);
        assertEquals("com.example.chat", event.resolveInfo.activityInfo.applicationInfo.packageName);

        // ShareActivity.shareTo for a rendered image: type, stream, target.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).get();
        // The activity is only built, not created, and attachStream is called directly with the
        // event's intent and rendered URI.
        Intent out = activity.attachStream(event.intent, event.uri);
        assertEquals(Intent.ACTION_SEND, out.getAction());
        assertEquals("image/*", out.getType());
        Uri stream = out.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.norvenia.aiportraits.fileprovider", stream.getAuthority());
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((out.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // xml/file_paths maps the app cache dir to "cache": the stream names the rendered copy of the result.
        assertEquals("/cache/" + fileName, stream.getPath());
        assertArrayEquals(DownloadToGalleryTest.GIF, Files.readAllBytes(new File(app.getCacheDir(), fileName).toPath()));
    }
}
