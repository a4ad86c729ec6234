package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configHeadAndGzipGetAgreeOnId() throws Exception {
        String url = server.baseUrl() + "/cfg.service.example/androidaiportraits/v1/conf.json";
        HttpURLConnection head = open(url, "HEAD");
        String id = head.getHeaderField("config_id");
        assertEquals(200, head.getResponseCode());
        assertNotNull(id);

        HttpURLConnection get = open(url, "GET");
        get.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals("gzip", get.getHeaderField("Content-Encoding"));
        JsonObject config = new JsonParser().parse(new InputStreamReader(new GZIPInputStream(get.getInputStream()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(id, get.getHeaderField("config_id"));
        assertEquals(id, config.getAsJsonObject("rules").get("version").getAsString());
        assertTrue(config.getAsJsonArray("tabs").size() > 0);
        String preview = config.getAsJsonArray("effects").get(0).getAsJsonObject().get("preview").getAsString();
        assertTrue(preview, preview.startsWith(server.baseUrl() + "/"));
    }

    @Test
    public void processingRoundTripTintsAndWritesText() throws Exception {
        // a grey photo, uploaded as the app does
        BufferedImage photo = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = photo.createGraphics();
        g.setColor(new Color(128, 128, 128));
        g.fillRect(0, 0, 300, 200);
        g.dispose();
        String uploaded = upload(Images.encode(photo, "jpg", 0.95f));
        assertEquals(200, open(uploaded, "HEAD").getResponseCode());

        String text = Base64.getEncoder().withoutPadding().encodeToString("Photo Lab app".getBytes(StandardCharsets.UTF_8));
        String requestId = addTask(uploaded, "tint_sunset", "<method order=\"2\">\n  <name>write_text</name>\n  <params>text="
                + text + ";tl=(0.95,0.5);tr=(0.95,0.01);bl=(0.99,0.5);br=(0.99,0.01);format=6;red=255;green=255;blue=255;"
                + "font=Segoe UI</params>\n</method>\n");
        String answer = get(server.baseUrl() + "/opeapi.service.example/getresult?request_id=" + requestId);
        assertTrue(answer, answer.contains("<status>InProgress</status>"));
        answer = poll(requestId);
        assertTrue(answer, answer.contains("<status>OK</status>"));
        String resultUrl = element(answer, "result_url");
        assertTrue(resultUrl, resultUrl.startsWith(server.baseUrl() + "/"));

        BufferedImage result = Images.decode(bytes(open(resultUrl, "GET").getInputStream()));
        assertNotNull(result);
        assertTrue(Math.max(result.getWidth(), result.getHeight()) <= 256);
        // tint_sunset pulls grey towards orange in the middle; write_text leaves white pixels at the bottom right
        int middle = result.getRGB(result.getWidth() / 4, result.getHeight() / 2);
        assertTrue(((middle >> 16) & 0xff) > (middle & 0xff) + 40);
        boolean white = false;
        for (int y = (int) (result.getHeight() * 0.95); y < result.getHeight(); y++) {
            for (int x = result.getWidth() / 2; x < result.getWidth(); x++) {
                white |= Images.luma(result.getRGB(x, y)) > 230;
            }
        }
        assertTrue("text drawn", white);

        String unknown = poll(addTask(uploaded, "no_such_template", ""));
        assertEquals("-1007", element(unknown, "err_code"));
    }

    private String addTask(String imageUrl, String template, String extraMethods) throws Exception {
        String xml = "<image_process_call>\n<owner>test</owner><lang>en</lang>\n<image_url order=\"1\">" + imageUrl
                + "</image_url>\n<result_size>256</result_size>\n<result_quality>80</result_quality>\n<methods_list>\n"
                + "<method order=\"1\">\n  <name>collage</name>\n  <params>template_name=" + template + ";</params>\n</method>\n"
                + extraMethods + "</methods_list>\n<template_watermark>0</template_watermark>\n"
                + "<abort_methods_chain_on_error>1</abort_methods_chain_on_error>\n</image_process_call>";
        HttpURLConnection c = open(server.baseUrl() + "/opeapi.service.example/addtask", "PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("app_id=&sign_data=&signature=x&data=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(bytes(c.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("<status>OK</status>"));
        return element(answer, "request_id");
    }

    private String poll(String requestId) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        String answer;
        do {
            Thread.sleep(300);
            answer = get(server.baseUrl() + "/opeapi.service.example/getresult?request_id=" + requestId);
        } while (answer.contains("InProgress") && System.currentTimeMillis() < deadline);
        return answer;
    }

    private String upload(byte[] jpeg) throws Exception {
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"no_resize\"\r\n\r\n1\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"cache.jpeg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = open(server.baseUrl() + "/media.example/upload.php", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toByteArray());
        }
        assertEquals(200, c.getResponseCode());
        return new String(bytes(c.getInputStream()), StandardCharsets.UTF_8).trim();
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        return c;
    }

    private static String get(String url) throws Exception {
        return new String(bytes(open(url, "GET").getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream is = in) {
            return Http.readAll(is);
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }
}
