/*
 * Serves the CONFIG JSON from a loopback server with a config_id header, points the
 * aiportraits.server property at it, and runs fetchConfig once after resetting the last update
 * time. The assertions then read back the version, two settings, an effect row, content counts by
 * parent, the tab rows in _order and a group's new_count. WaitingSystemClock shadows the clock for
 * the whole class.
 */
package com.norvenia.photolab.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The config path: a config served over HTTP, fetched and parsed by SyncConfigService, lands in the
 * config tables and in the Settings the screens read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class SyncConfigServiceTest {

    /**
     * Two effects, with only 101 marked isNew; group 5 holds both; tab 7 lists both effects, tab 8
     * lists group 5, and tab 9 points at a screen. configMaxAge is given in seconds.
     */
    private static final String CONFIG = "{"
            + "\"rules\":{\"version\":\"v42\"},"
            + "\"settings\":{\"defaultTab\":7,\"configMaxAge\":3600},"
            + "\"effects\":["
            + "{\"id\":101,\"legacyId\":\"fx_101\",\"type\":\"free\",\"title\":{\"en\":\"Sketch\"},\"mphotos\":1,\"isNew\":true,\"aspect\":\"1.5\"},"
            + "{\"id\":102,\"legacyId\":\"fx_102\",\"type\":\"pro\",\"title\":{\"en\":\"Oil\"},\"mphotos\":1,\"faceDetection\":1,\"version\":4}],"
            + "\"groups\":[{\"id\":5,\"legacyId\":\"art\",\"title\":{\"en\":\"Art\"},"
            + "\"content\":[{\"type\":\"fx\",\"id\":101},{\"type\":\"fx\",\"id\":102}]}],"
            + "\"tabs\":["
            + "{\"id\":7,\"legacyId\":\"best\",\"title\":{\"en\":\"Best\"},\"content\":[{\"type\":\"fx\",\"id\":101},{\"type\":\"fx\",\"id\":102}]},"
            + "{\"id\":8,\"legacyId\":\"cats\",\"title\":{\"en\":\"Categories\"},\"content\":[{\"type\":\"category\",\"id\":5}]},"
            + "{\"id\":9,\"legacyId\":\"nope\",\"content\":[{\"type\":\"screen\",\"id\":99}]}]"
            + "}";

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Bound to loopback on a system-chosen port; every path gets the same answer.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            // The header value matches rules.version, and both equal the version the test expects
            // back.
            exchange.getResponseHeaders().add("config_id", "v42");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("aiportraits.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("aiportraits.server");
        server.stop(0);
    }

    @Test
    public void fetchedConfigLandsInDatabaseAndSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Called before fetching, so a last update time recorded earlier does not carry into this
        // fetch.
        SyncConfigService.resetLastConfigUpdatedTime();

        assertNull(SyncConfigService.fetchConfig(context, "test", null).first);

        assertEquals("v42", SyncConfigService.getConfigVersion(context));
        assertEquals(7, Settings.getDefaultTab(context));
        // Seconds become milliseconds: 3600 becomes 3,600,000.
        assertEquals(3600 * 1000, Settings.getConfigMaxAgeMillis(context));

        DbHelper dbHelper = new DbHelper(context);
        TemplateModel sketch = dbHelper.getTemplate(101);
        assertEquals("fx_101", sketch.legacyId);
        assertEquals("Sketch", LocalizedString.getLocalized(context, sketch.title));
        // Tab 7 lists effects 101 and 102, giving 2 rows.
        assertEquals(2, count(dbHelper.queryContentByParent(false, 7)));
        // Group 5 holds the same two effects, counted here with the flag set to true.
        assertEquals(2, count(dbHelper.queryContentByParent(true, 5)));

        // Tab types follow the content; a screen id without a tab type leaves the tab out.
        Cursor tabs = dbHelper.dbImpl.getReadableDatabase().query("tabs", new String[]{"_id", "type"},
                null, null, null, null, "_order");
        try {
            // Tab 9's screen content yields no tab type, so only tabs 7 and 8 have rows, read in
            // _order.
            assertEquals(2, tabs.getCount());
            tabs.moveToFirst();
            assertEquals(7, tabs.getInt(0));
            assertEquals(Tab.FX_CONTENT_LIST, tabs.getInt(1));
            tabs.moveToNext();
            assertEquals(8, tabs.getInt(0));
            assertEquals(Tab.CATEGORIES_LIST, tabs.getInt(1));
        } finally {
            tabs.close();
        }

        // Only the new effect counts towards the group's badge.
        Cursor group = dbHelper.dbImpl.getReadableDatabase().rawQuery(
                "select new_count from groups where _id=?", new String[]{"5"});
        try {
            group.moveToFirst();
            // Of the group's two effects, only 101 has isNew true, so new_count is 1.
            assertEquals(1, group.getInt(0));
        } finally {
            group.close();
        }
    }

    /**
     * Closes the cursor even though only its count is used.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
