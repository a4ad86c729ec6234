package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.norvenia.photolab.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Cache cleaners: the services that the follow-up effect and share screens start when they close
 * delete their own cached media and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanersTest {

    private static TreeSet<String> cacheAfter(Application app, String... names) throws Exception {
        for (String name : names) {
            new File(app.getCacheDir(), name).createNewFile();
        }
        long end = System.currentTimeMillis() + 10000;
        while (AppHost.runStartedServices() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return new TreeSet<>(Arrays.asList(app.getCacheDir().list()));
    }

    @Test
    public void postprocessingCleanerKeepsTheShownResult() throws Exception {
        Application app = AppHost.boot();
        PostprocessingCacheCleanerService.start(app, Uri.fromFile(new File(app.getCacheDir(), "pp_shown.jpg")));

        TreeSet<String> left = cacheAfter(app, "postprocessing7.jpg", "postprocessing12.gif", "postprocessingA.jpg",
                "pp_old.jpg", "pp_shown.jpg", "pp_notes.txt", "cache.jpeg");

        assertEquals(new TreeSet<>(Arrays.asList("cache.jpeg", "postprocessingA.jpg", "pp_notes.txt", "pp_shown.jpg")),
                left);
    }

    @Test
    public void shareCleanerDeletesSharedCopies() throws Exception {
        Application app = AppHost.boot();
        ShareCacheCleanerService.start(app);

        TreeSet<String> left = cacheAfter(app, "PhotoLab_app_1.jpg", "PhotoLab_app_2.mp4", "PhotoLab_app_3.txt",
                "pp_old.jpg");

        assertEquals(new TreeSet<>(Arrays.asList("PhotoLab_app_3.txt", "pp_old.jpg")), left);
    }
}
