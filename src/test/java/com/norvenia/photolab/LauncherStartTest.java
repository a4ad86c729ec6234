package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.norvenia.photolab.sync.SyncConfigService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

/**
 * The start: the launcher activity from the manifest, pointed at the stand-in server, syncs the
 * config and shows the home tabs that the stand-in served.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class LauncherStartTest {

    /** The tab titles of server-data.json's config. */
    private static final List<String> TABS = Arrays.asList("Effects", "New", "Feed", "Combos", "Profile");

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("aiportraits.server", server.baseUrl());
        // A config synced by an earlier test in this JVM would spare this start its own sync.
        SyncConfigService.resetLastConfigUpdatedTime();
    }

    @After
    public void stopServer() {
        System.clearProperty("aiportraits.server");
        server.stop();
    }

    @Test
    public void launcherShowsServedHomeTabs() throws Exception {
        Activity activity = AppHost.launch().get();

        AppHost.settle(activity, root -> AppHost.navigationItems(root).equals(TABS), 60000, 60000);

        View root = activity.getWindow().getDecorView();
        assertEquals(TABS, AppHost.navigationItems(root));
        // The first tab's content, the served categories, is on screen.
        List<String> texts = AppHost.visibleTexts(root);
        assertTrue("screen shows " + texts, texts.containsAll(Arrays.asList("Colors", "Fun")));
    }
}
