/*
 * Checks Utils.resolveUrl and prepareUrl with and without the server property, and the portrait
 * checks with the default configuration and with the sw600dp qualifier.
 */
package com.norvenia.photolab.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server URL setting and the choice between an activity and its portrait twin.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The query string is included so the rewrite can be seen to keep it.
     */
    private static final String CONFIG_URL = "https://cfg.service.example/androidaiportraits/v1/conf.json?a=1";

    @After
    public void clearServer() {
        // Cleared after each test, so the first assertion of the URL test always runs with the
        // property unset.
        System.clearProperty(Utils.SERVER_PROPERTY);
    }

    @Test
    public void serverUrlsAreTheCodesOwnUntilTheSettingNamesThisMachine() {
        Context context = RuntimeEnvironment.getApplication();
        // With the property unset, the URL comes back unchanged.
        assertEquals(CONFIG_URL, Utils.resolveUrl(context, CONFIG_URL));

        System.setProperty(Utils.SERVER_PROPERTY, "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/cfg.service.example/androidaiportraits/v1/conf.json?a=1",
                Utils.resolveUrl(context, CONFIG_URL));
        assertEquals("http://127.0.0.1:8080/media.example/upload.php",
                Utils.prepareUrl(context, "https://media.example/upload.php"));
    }

    @Test
    public void phoneGetsThePortraitActivities() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Utils.shouldHoldPortraitOrientation(context));
        assertTrue(Utils.isPortraitMode(context));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGetsTheBaseActivities() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Utils.shouldHoldPortraitOrientation(context));
        assertFalse(Utils.isPhone(context));
    }
}
