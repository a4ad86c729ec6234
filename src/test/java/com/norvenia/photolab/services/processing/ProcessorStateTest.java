/*
 * Tests ProcessorState's request and polling steps against a local HTTP server that stands in for
 * the processing service. Each test sets finalAnswer, builds a state with one image, then calls
 * fetchResultUri until it returns a uri or throws. The server's handler records the addtask form
 * and every getresult query in the shared fields, answers the first poll with InProgress and every
 * later poll with finalAnswer. The aiportraits.server property holds the server's base URL from
 * setup until teardown, around each test.
 */
package com.norvenia.photolab.services.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessorStateTest {

    private HttpServer server;
    private String base;
    /**
     * Request method, a space, then the URL-decoded form body, e.g. "PUT app_id=..."; null until
     * an addtask request arrives.
     */
    private String addtaskForm;
    /**
     * Query string of each getresult request, in arrival order; its size decides whether the poll
     * gets InProgress or finalAnswer.
     */
    private final List<String> polls = new ArrayList<>();
    /** What getresult answers after its first (InProgress) answer. */
    private String finalAnswer;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Matched by the path's end, since the URL setting puts the server's host in the path.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/addtask")) {
                // Decoding lets the assertions match the XML tags and URLs inside the form as
                // plain text.
                addtaskForm = exchange.getRequestMethod() + " " + URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
                answer(exchange, "<status>OK</status><request_id>req42</request_id>");
            } else if (path.endsWith("/getresult")) {
                polls.add(exchange.getRequestURI().getQuery());
                // Only the first poll sees InProgress, so a state that keeps polling sees
                // finalAnswer on the second call.
                answer(exchange, polls.size() == 1 ? "<status>InProgress</status>" : finalAnswer);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // Ends in "/" so that paths are appended directly, as in base + "results/req42.jpg".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Set before newState runs, so the state builds its URLs with the property already in
        // place.
        System.setProperty("aiportraits.server", base);
    }

    @After
    public void stopServer() {
        // Cleared first, so no other test sees this server's address after it stops.
        System.clearProperty("aiportraits.server");
        server.stop(0);
    }

    @Test
    public void stepSucceedsAfterOneInProgressPoll() throws Exception {
        finalAnswer = "<status>OK</status><result_url>" + base + "results/req42.jpg</result_url>";
        ProcessorState state = newState();

        Uri result;
        int calls = 0;
        // The first call sends addtask and gets InProgress, so it returns null once (calls 1); the
        // second poll gets the result URL.
        while ((result = state.fetchResultUri()) == null) {
            calls++;
        }

        assertEquals(Uri.parse(base + "results/req42.jpg"), result);
        assertEquals(1, calls);
        assertEquals(2, polls.size());
        // The second poll carries the request_id that the addtask answer handed out, req42.
        assertEquals("request_id=req42", polls.get(1));
        assertTrue(addtaskForm, addtaskForm.startsWith("PUT app_id="));
        assertTrue(addtaskForm, addtaskForm.contains("<name>collage</name>")
                && addtaskForm.contains("template_name=tpl_7;")
                && addtaskForm.contains(">" + base + "uploads/1.jpg</image_url>"));
    }

    @Test
    public void errorCodeEndsInItsException() throws Exception {
        // The second poll answers Error with this code; the test expects it to surface as NoFace
        // carrying the description text.
        finalAnswer = "<status>Error</status><err_code>-1004</err_code><description>no face found</description>";
        ProcessorState state = newState();
        try {
            // This loop can only end by an exception; a returned uri would reach fail.
            while (state.fetchResultUri() == null) {
                // polled again, as OpeProcessor does
            }
            fail("NoFace expected");
        } catch (NoFace e) {
            assertEquals("no face found", e.description);
        }
    }

    /**
     * One image, pairing a local file uri with a remote uri under base, so the remote URL appears
     * in the addtask form as image_url.
     */
    private ProcessorState newState() {
        Context context = RuntimeEnvironment.getApplication();
        // The template name "tpl_7" among these positional arguments is what the form check
        // matches as template_name=tpl_7.
        TemplateModel template = new TemplateModel(7L, "Test", false, false, false, false, false, false,
                false, false, false, false, 1, new float[][]{{1f}}, false, false, null, "tpl_7", 0,
                TemplateModel.RESULT_TYPE_JPEG, false, false, false, null, 1, null,
                null, 1f, null, 1f, null, null, 1f);
        SizedImageUri source = new SizedImageUri(Uri.parse("file:///sdcard/1.jpg"), null);
        SizedImageUri remote = new SizedImageUri(Uri.parse(base + "uploads/1.jpg"), null);
        ImageProcessModel[] models = {new ImageProcessModel(source, remote, null, 0, 0)};
        CropNRotateModel[] crops = {new CropNRotateModel(new ImageUriPair(source, null, remote))};
        AnalyticsInfo info = AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.Template);
        return new ProcessorState(context, 1.0, models, template, null, info, crops, 1, 0, 0, false);
    }

    /**
     * Wraps the given fields in an image_process_response root after an XML declaration; the body
     * length is sent up front, so the response has a fixed length.
     */
    private static void answer(HttpExchange exchange, String fields) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><image_process_response>" + fields
                + "</image_process_response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
