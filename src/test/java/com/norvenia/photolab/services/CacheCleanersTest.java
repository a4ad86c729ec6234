/*
 * Checks that three cache-cleaning services remove only the cached files that belong to them. Each
 * test boots the app, starts one cleaner, and then calls cacheAfter. cacheAfter creates the test
 * files only after that start call. It then runs the queued started services and returns the
 * sorted names left in the cache directory, which the test compares with the names expected to
 * survive.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAStickersModel;
import com.norvenia.photolab.wastickers.services.WACacheCheckerCleanerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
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
        // The 10-second deadline ends the wait even if AppHost.runStartedServices keeps returning
        // true, so a stuck service fails the assertion instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (AppHost.runStartedServices() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A TreeSet sorts the names, so the comparison does not depend on directory listing order.
        // Subdirectories such as integration appear in the listing too.
        return new TreeSet<>(Arrays.asList(app.getCacheDir().list()));
    }

    @Test
    public void postprocessingCleanerKeepsTheShownResult() throws Exception {
        Application app = AppHost.boot();
        PostprocessingCacheCleanerService.start(app, Uri.fromFile(new File(app.getCacheDir(), "pp_shown.jpg")));

        // The assertion expects postprocessing7.jpg, postprocessing12.gif and pp_old.jpg to go. It
        // expects postprocessingA.jpg, pp_notes.txt, cache.jpeg and the pp_shown.jpg passed to
        // start to stay.
        TreeSet<String> left = cacheAfter(app, "postprocessing7.jpg", "postprocessing12.gif", "postprocessingA.jpg",
                "pp_old.jpg", "pp_shown.jpg", "pp_notes.txt", "cache.jpeg");

        assertEquals(new TreeSet<>(Arrays.asList("cache.jpeg", "postprocessingA.jpg", "pp_notes.txt", "pp_shown.jpg")),
                left);
    }

    @Test
    public void shareCleanerDeletesSharedCopies() throws Exception {
        Application app = AppHost.boot();
        ShareCacheCleanerService.start(app);

        // Only the .jpg and .mp4 PhotoLab_app_ copies are expected to be deleted. The .txt copy
        // and pp_old.jpg must remain.
        TreeSet<String> left = cacheAfter(app, "PhotoLab_app_1.jpg", "PhotoLab_app_2.mp4", "PhotoLab_app_3.txt",
                "pp_old.jpg");

        assertEquals(new TreeSet<>(Arrays.asList("PhotoLab_app_3.txt", "pp_old.jpg")), left);
    }

    @Test
    public void waStickersCleanKeepsTheStickersTheModelNames() throws Exception {
        Application app = AppHost.boot();
        File named = new File(app.getCacheDir(), "wastkr_named.png");
        // The sticker the model names gets 200 bytes of content, unlike the empty files cacheAfter
        // creates.
        Files.write(named.toPath(), new byte[200]);
        WAImage image = new WAImage(new Settings.WASticker());
        image.cacheUri = Uri.fromFile(named).toString();
        WAStickersModel model = new WAStickersModel();
        model.stickerImages = new HashMap<>();
        model.stickerImages.put("7", image);
        // saveSync stores the model before the cleaner is started, so the model naming the sticker
        // under key 7 is already saved when the service runs inside cacheAfter.
        WAStickersModel.saveSync(app, model);
        WACacheCheckerCleanerService.start(app, false);

        TreeSet<String> left = cacheAfter(app, "wastkr_old.png", "notes.txt");

        // "integration" is the service's folder of rendered files, emptied on a clean.
        assertEquals(new TreeSet<>(Arrays.asList("integration", "notes.txt", "wastkr_named.png")), left);
    }
}
