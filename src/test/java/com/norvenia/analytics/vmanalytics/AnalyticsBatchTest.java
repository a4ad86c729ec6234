/*
 * Checks that two tracked analytics events reach the server together in a single request. A local
 * HTTP server records each request's decoded query, and the analytics endpoint property points at
 * it from setup until teardown. The test clears the provider's queue, tracks two events, waits for
 * both to be queued and forces a send. It then expects exactly one request whose query carries
 * both events with their parameters, indexed in the order they were tracked.
 */
package com.norvenia.analytics.vmanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBatchTest {

    private HttpServer server;
    /**
     * Handlers run on the server's own thread while the test thread reads, so the list must
     * tolerate concurrent access.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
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
    public void trackedEventsAreSentInOneBatchWithTheirParams() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VMNorveniaAnalyticProvider provider = AnalyticsWrapper.get(app).norveniaProvider;
        // The provider is process-wide: drop what earlier tests queued.
        provider.events.clear();
        AnalyticsEvent.trackGoStore(app, "menu");
        AnalyticsEvent.trackPleaseRate(app, "later");

        // Events are queued on the provider's worker thread; wait until both are in.
        long deadline = System.currentTimeMillis() + 5000;
        // Waits at most five seconds; once the deadline passes the loop ends anyway, and the
        // assertions then report what arrived.
        while (provider.events.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }

        // The assertions straight after this call need the request to be fully received by the
        // time it returns.
        provider.trySendEvents(false, true);

        assertEquals(1, queries.size());
        String query = queries.get(0);
        // Index 0 belongs to the first tracked event and index 1 to the second.
        assertTrue(query, query.contains("event[0]=go_store&params[0][from]=menu"));
        assertTrue(query, query.contains("event[1]=please_rate&params[1][buttonName]=later"));
    }
}
