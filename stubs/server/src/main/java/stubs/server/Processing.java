/*
 * Stands in for the opeapi processing server (com.norvenia.photo.opeapi.OpeApi, host opeapi.service.example):
 * PUT addtask (form: app_id, data = image_process_call XML, sign_data, signature) queues the task and answers
 * <image_process_response> with a request id; GET getresult?request_id answers InProgress until the task is done,
 * then OK with the result_url of an image made here from the inputs by the named methods, or the err_code that
 * ProcessQueueResult maps (-1001 image URL not found, -1002 bad image, -1003 invalid rectangle, -1007 no such
 * template).
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.JsonObject;

final class Processing {

    static final String HOST = "opeapi.service.example";

    /** Shortest time a task stays InProgress, so a client always sees the queue at work. */
    static final long MIN_TASK_MILLIS = Long.getLong("stub.processing.minMillis", 400L);

    /** The key the app signs data with (OpeApi.SIGN_KEY); when set here too, sign_data must match. */
    private final String signKey = System.getProperty("aiportraits.opeapi.sign_key", "");

    private final StubServer server;
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "stub-processing");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    Processing(StubServer server) {
        this.server = server;
    }

    /** One queued call. */
    static final class Task {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final long queuedAt = System.currentTimeMillis();
        volatile boolean done;
        volatile String resultUrl;
        volatile String errCode;
        volatile String description;
    }

    /** An input image with its transform attributes. */
    static final class Input {
        String url;
        float[] rect;
        int rotation;
        int flip;
    }

    /** A method of the methods_list. */
    static final class Method {
        String name;
        Map<String, String> params = new LinkedHashMap<>();
    }

    /** An error the client maps; ends the task. */
    static final class TaskError extends Exception {
        final String code;

        TaskError(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    void handle(Http h) throws IOException {
        String p = h.path;
        if (p.endsWith("/addtask") && ("PUT".equals(h.method) || "POST".equals(h.method))) {
            addTask(h);
        } else if (p.endsWith("/getresult") && "GET".equals(h.method)) {
            getResult(h);
        } else {
            throw new Http.Status(404, "no such processing call: " + h.method + " " + p);
        }
    }

    private void addTask(Http h) throws IOException {
        String data = h.field("data");
        if (data == null || data.trim().isEmpty()) {
            h.xml(response(null, "Error", "-1", "data is missing", null, null));
            return;
        }
        if (!signKey.isEmpty()) {
            String expected = hmacSha1Hex(data, signKey);
            if (!expected.equalsIgnoreCase(h.field("sign_data") == null ? "" : h.field("sign_data"))) {
                h.xml(response(null, "Error", "-2", "sign_data does not match data", null, null));
                return;
            }
        }
        final Call call;
        try {
            call = parse(data);
        } catch (Exception e) {
            h.xml(response(null, "Error", "-1", "bad image_process_call: " + e.getMessage(), null, null));
            return;
        }
        Task task = new Task();
        tasks.put(task.id, task);
        server.log("processing: queued " + task.id + " methods=" + call.methodNames() + " images=" + call.inputs.size()
                + " app_id=" + h.field("app_id"));
        worker.execute(() -> run(task, call));
        h.xml(response(task.id, "OK", null, null, null, null));
    }

    private void getResult(Http h) throws IOException {
        String id = h.query("request_id");
        Task task = id == null ? null : tasks.get(id);
        if (task == null) {
            h.xml(response(id, "Error", "-1", "unknown request_id", null, null));
            return;
        }
        if (!task.done) {
            h.xml(response(id, "InProgress", null, null, null, null));
            return;
        }
        if (task.errCode != null) {
            h.xml(response(id, "Error", task.errCode, task.description, null, null));
        } else {
            h.xml(response(id, "OK", null, null, task.resultUrl, null));
        }
    }

    static String response(String requestId, String status, String errCode, String description, String resultUrl,
                           String facePoints) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<image_process_response>");
        if (requestId != null) {
            sb.append("<request_id>").append(escape(requestId)).append("</request_id>");
        }
        sb.append("<status>").append(status).append("</status>");
        if (errCode != null) {
            sb.append("<err_code>").append(escape(errCode)).append("</err_code>");
            sb.append("<description>").append(escape(description == null ? "" : description)).append("</description>");
        }
        if (resultUrl != null) {
            sb.append("<result_url>").append(escape(resultUrl)).append("</result_url>");
        }
        if (facePoints != null) {
            sb.append("<face_points>").append(escape(facePoints)).append("</face_points>");
        }
        return sb.append("</image_process_response>").toString();
    }

    // ---- the call ----

    static final class Call {
        final List<Input> inputs = new ArrayList<>();
        final List<Method> methods = new ArrayList<>();
        int resultSize;
        int resultQuality = 80;
        boolean abortOnError = true;

        String methodNames() {
            List<String> names = new ArrayList<>();
            for (Method m : methods) {
                names.add(m.name + "(" + m.params.getOrDefault("template_name", m.params.getOrDefault("type", "")) + ")");
            }
            return names.toString();
        }
    }

    static Call parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        if (!"image_process_call".equals(root.getNodeName())) {
            throw new IllegalArgumentException("root is " + root.getNodeName());
        }
        Call call = new Call();
        TreeMap<Integer, Input> inputs = new TreeMap<>();
        NodeList images = root.getElementsByTagName("image_url");
        for (int i = 0; i < images.getLength(); i++) {
            Element e = (Element) images.item(i);
            Input in = new Input();
            in.url = e.getTextContent().trim();
            if (e.hasAttribute("rectf")) {
                String[] parts = e.getAttribute("rectf").replaceAll("[()\\s]", "").split(",");
                if (parts.length != 4) {
                    throw new IllegalArgumentException("rectf needs 4 values");
                }
                in.rect = new float[4];
                for (int k = 0; k < 4; k++) {
                    in.rect[k] = Float.parseFloat(parts[k]);
                }
            }
            if (e.hasAttribute("rotation")) {
                in.rotation = Math.round(Float.parseFloat(e.getAttribute("rotation")));
            }
            if (e.hasAttribute("flip")) {
                in.flip = Integer.parseInt(e.getAttribute("flip").trim());
            }
            inputs.put(e.hasAttribute("order") ? Integer.parseInt(e.getAttribute("order")) : i + 1, in);
        }
        call.inputs.addAll(inputs.values());
        if (call.inputs.isEmpty()) {
            throw new IllegalArgumentException("no image_url");
        }
        call.resultSize = intText(root, "result_size", 0);
        call.resultQuality = intText(root, "result_quality", 80);
        call.abortOnError = intText(root, "abort_methods_chain_on_error", 1) != 0;
        TreeMap<Integer, Method> methods = new TreeMap<>();
        NodeList list = root.getElementsByTagName("method");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Method m = new Method();
            m.name = text(e, "name");
            String params = text(e, "params");
            if (params != null) {
                for (String pair : params.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        m.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            methods.put(e.hasAttribute("order") ? Integer.parseInt(e.getAttribute("order")) : i + 1, m);
        }
        call.methods.addAll(methods.values());
        if (call.methods.isEmpty()) {
            throw new IllegalArgumentException("no method");
        }
        return call;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static int intText(Element parent, String tag, int fallback) {
        String t = text(parent, tag);
        try {
            return t == null || t.isEmpty() ? fallback : Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- the work ----

    private void run(Task task, Call call) {
        try {
            List<BufferedImage> images = new ArrayList<>();
            for (Input in : call.inputs) {
                images.add(load(in));
            }
            BufferedImage result = null;
            byte[] animated = null;
            for (Method m : call.methods) {
                try {
                    BufferedImage[] inputs = result == null ? images.toArray(new BufferedImage[0]) : new BufferedImage[]{result};
                    if (m.name != null && m.name.startsWith("animated_") || "true".equals(m.params.get("animation"))) {
                        BufferedImage base = apply(m, inputs);
                        animated = Images.gif(Images.hueFrames(Images.fit(base, Math.min(call.resultSize > 0 ? call.resultSize : 512, 512)), 6), 120);
                        result = base;
                    } else {
                        result = apply(m, inputs);
                        animated = null;
                    }
                } catch (TaskError e) {
                    if (call.abortOnError || result == null) {
                        throw e;
                    }
                    server.log("processing: " + task.id + " skipped " + m.name + ": " + e.getMessage());
                }
            }
            long wait = MIN_TASK_MILLIS - (System.currentTimeMillis() - task.queuedAt);
            if (wait > 0) {
                Thread.sleep(wait);
            }
            String url;
            if (animated != null) {
                url = server.storeBlob("media.example", "/r/" + task.id + ".gif", new Images.Blob(animated, "image/gif"));
            } else {
                BufferedImage out = Images.fit(result, call.resultSize);
                url = server.storeBlob("media.example", "/r/" + task.id + ".jpg",
                        new Images.Blob(Images.encode(out, "jpg", call.resultQuality / 100f), "image/jpeg"));
            }
            task.resultUrl = url;
            server.log("processing: done " + task.id + " -> " + url);
        } catch (TaskError e) {
            task.errCode = e.code;
            task.description = e.getMessage();
            server.log("processing: failed " + task.id + " " + e.code + " " + e.getMessage());
        } catch (Exception e) {
            task.errCode = "-1";
            task.description = e.toString();
            server.log("processing: failed " + task.id + " " + e);
        } finally {
            task.done = true;
        }
    }

    private BufferedImage load(Input in) throws TaskError {
        byte[] data = server.fetchImageBytes(in.url);
        if (data == null) {
            throw new TaskError("-1001", "image url not found: " + in.url);
        }
        BufferedImage image = Images.decode(data);
        if (image == null) {
            throw new TaskError("-1002", "not an image: " + in.url);
        }
        if (in.rect != null) {
            for (float v : in.rect) {
                if (v < 0 || v > 1 || Float.isNaN(v)) {
                    throw new TaskError("-1003", "rectangle out of 0..1: " + java.util.Arrays.toString(in.rect));
                }
            }
            image = Images.cropFraction(image, in.rect[0], in.rect[1], in.rect[2], in.rect[3]);
            if (image == null) {
                throw new TaskError("-1003", "empty rectangle");
            }
        }
        // As the crop screen shows it (MyCropView.fillCropNRotate): the rectangle is in fractions of the
        // source, which is mirrored first and then rotated.
        return Images.rotate(Images.flip(image, in.flip), in.rotation);
    }

    private BufferedImage apply(Method m, BufferedImage[] inputs) throws TaskError {
        switch (m.name == null ? "" : m.name) {
            case "collage":
            case "animated_effect": {
                BufferedImage out = template(m.params.get("template_name"), inputs);
                String text = b64(m.params.get("text"));
                if (text != null && !text.isEmpty()) {
                    out = Images.drawText(out, text, 0.05, 0.82, 0.95, 0.95, Color.WHITE, null, false);
                }
                return out;
            }
            case "caricature":
            case "animated_caricature":
                return template(m.params.get("type"), inputs);
            case "write_text":
                return writeText(m.params, inputs[0]);
            default:
                throw new TaskError("-1007", "unknown method " + m.name);
        }
    }

    /** Runs the template's op from the data file's "templates" on the inputs; an unknown name is -1007. */
    BufferedImage template(String name, BufferedImage[] inputs) throws TaskError {
        JsonObject t = name == null ? null : server.data.template(name);
        if (t == null) {
            throw new TaskError("-1007", "no such template: " + name);
        }
        String op = t.has("op") ? t.get("op").getAsString() : "";
        BufferedImage first = inputs[0];
        switch (op) {
            case "tint":
                return Images.tint(first, Images.parseColor(str(t, "color"), Color.ORANGE), num(t, "strength", 0.4));
            case "grayscale":
                return Images.grayscale(first);
            case "sepia":
                return Images.sepia(first);
            case "invert":
                return Images.invert(first);
            case "pixelate":
                return Images.pixelate(first, (int) num(t, "block", 12));
            case "crop":
                return Images.cropAspect(first, num(t, "aspect", 1));
            case "mirror":
                return Images.mirror(first);
            case "frame":
                return Images.frame(first, Images.parseColor(str(t, "color"), Color.WHITE), num(t, "width", 0.05));
            case "bulge":
                return Images.bulge(first, num(t, "strength", 0.6));
            case "side_by_side":
                return Images.sideBySide(inputs);
            default:
                throw new TaskError("-1007", "template " + name + " has no known op: " + op);
        }
    }

    private static final Pattern POINT = Pattern.compile("\\(\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)\\s*\\)");

    /**
     * write_text: text (Base64) into the quad tl/tr/bl/br. Each corner is (y, x-from-right) as fractions, as
     * WhiteMark writes them (tl=(0.95,0.5) tr=(0.95,0.01): the bottom-right strip); colour from red/green/blue.
     */
    private BufferedImage writeText(Map<String, String> params, BufferedImage input) throws TaskError {
        String text = b64(params.get("text"));
        if (text == null) {
            throw new TaskError("-1", "write_text without text");
        }
        double minY = 1, maxY = 0, minX = 1, maxX = 0;
        boolean any = false;
        for (String corner : new String[]{"tl", "tr", "bl", "br"}) {
            String v = params.get(corner);
            if (v == null) {
                continue;
            }
            Matcher matcher = POINT.matcher(v);
            if (matcher.find()) {
                double y = Double.parseDouble(matcher.group(1));
                double x = 1 - Double.parseDouble(matcher.group(2));
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                any = true;
            }
        }
        if (!any) {
            minX = 0.05;
            maxX = 0.95;
            minY = 0.85;
            maxY = 0.95;
        }
        Color color = new Color(Images.clamp(intParam(params, "red", 255), 0, 255),
                Images.clamp(intParam(params, "green", 255), 0, 255), Images.clamp(intParam(params, "blue", 255), 0, 255));
        return Images.drawText(input, text, minX, minY, maxX, maxY, color, params.get("font"), true);
    }

    private static int intParam(Map<String, String> params, String key, int fallback) {
        try {
            return Integer.parseInt(params.getOrDefault(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Base64 as XmlBuilder.encodeBase64Param writes it (no padding); null for null. */
    static String b64(String value) throws TaskError {
        if (value == null) {
            return null;
        }
        try {
            String v = value.trim();
            while (v.length() % 4 != 0) {
                v += "=";
            }
            return new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new TaskError("-1", "text is not Base64");
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static double num(JsonObject o, String key, double fallback) {
        return o.has(key) ? o.get(key).getAsDouble() : fallback;
    }

    static String hmacSha1Hex(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
