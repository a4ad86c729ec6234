package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hackathon tab (aiportraits://navigate/tab?id=7000) shows its team's page; the page's
 * share link opens the share sheet, HackathonShareService posts the share to the stand-in link
 * generator, and the link it answers reaches the tab and its sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class HackathonShareTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void pageShareGetsALinkFromTheServer() throws Exception {
        FragmentActivity main = TabJobs.openTab(7000);
        HackathonTabFragment[] tab = new HackathonTabFragment[1];
        AppHost.settle(main, root -> (tab[0] = TabJobs.shown(main, HackathonTabFragment.class)) != null
                && tab[0].webView != null && shadowOf(tab[0].webView).getLastLoadedUrl() != null, 60000, 60000);
        WebView web = tab[0].webView;
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.baseUrl() + "/web.example/hackathon/red.html"));

        // The page loads, and the user taps its share link.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WebTabPhotoPickTest.link(page, "nativeShare"));

        AppHost.settle(main, root -> tab[0].mShareUri != null, 20000, 20000);
        assertTrue(tab[0].mShareUri, tab[0].mShareUri.startsWith(server.baseUrl() + "/getapplink.example/l/"));
        HackathonShareDialogFragment sheet = (HackathonShareDialogFragment) tab[0].getChildFragmentManager()
                .findFragmentByTag(HackathonShareDialogFragment.TAG);
        assertNotNull(sheet);
        assertTrue(tab[0].mShareUri.equals(sheet.mUrl));
        assertTrue(AppHost.visibleTexts(sheet.getView()).contains("Facebook"));
    }
}
