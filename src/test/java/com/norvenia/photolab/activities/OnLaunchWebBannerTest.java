package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.models.Banner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The on-launch web banner: once the launcher has synced the config, the banner's page is preloaded
 * from the stand-in's banner route and the banner opens and shows it; the page's close action ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class OnLaunchWebBannerTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void launcherShowsTheServedBannerAndItsCloseActionEndsIt() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, root -> shadowOf(main).peekNextStartedActivity() != null, 60000, 60000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The config's preload order named the placement: its page was cached before the banner opened.
        assertTrue(new Banner("on_launch").hasCacheFile(main));
        Class<? extends WebBannerActivity> opened = Class.forName(intent.getComponent().getClassName())
                .asSubclass(WebBannerActivity.class);

        WebBannerActivity banner = Robolectric.buildActivity(opened, intent).setup().get();
        AppHost.settle(banner, root -> shadowOf(banner.webView).getLastLoadedUrl() != null, 30000, 30000);

        String shown = shadowOf(banner.webView).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(server.baseUrl() + "/web.example/goprobanner/id/pro-1").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(page, new String(Files.readAllBytes(new File(Uri.parse(shown).getPath()).toPath()),
                StandardCharsets.UTF_8));

        // The loaded page tells the banner's script, with the placement as a string, that it is shown.
        shadowOf(banner.webView).getWebViewClient().onPageFinished(banner.webView, shown);
        assertEquals("before_shown(\"on_launch\");", shadowOf(banner.webView).getLastEvaluatedJavascript());

        assertTrue(shadowOf(banner.webView).getWebViewClient().shouldOverrideUrlLoading(banner.webView,
                "callback://close"));
        assertTrue(banner.isFinishing());
    }
}
