package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.stickers.utils.AssetTypefaceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The start: the launcher activity from the manifest, pointed at the stand-in server, syncs the
 * config and shows the home tabs that the stand-in served.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class LauncherStartTest {

    /** The tab titles of server-data.json's config. */
    private static final List<String> TABS = Arrays.asList("Effects", "New", "Feed", "Combos", "Profile");

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void resetConfigSync() {
        // A config synced by an earlier test in this JVM would spare this start its own sync.
        SyncConfigService.resetLastConfigUpdatedTime();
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
        // The text stickers' default font is found in the assets (a missing one is the default face).
        assertNotSame(Typeface.DEFAULT, AssetTypefaceManager.getTypeface(activity,
                AssetTypefaceManager.resolveTypefaceName(activity, null)));
    }
}
