/*
 * Stands in for the upload server (services/CacheAndUpload: POST media.example/upload.php, multipart no_resize +
 * image) and for the hosts of the images the servers hand out: uploads and processing results are kept here and
 * served with GET/HEAD (HEAD answers 404 once an upload is gone, as RemoteRecentCheckerService checks), and the
 * CDN paths the code builds (cdn.example stickers/previews, images.example badges) get generated solid images.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

final class Media {

    /** Without no_resize=1 an upload is scaled down to this longer side. */
    static final int RESIZE_MAX_SIDE = 1024;

    private final StubServer server;

    Media(StubServer server) {
        this.server = server;
    }

    void handle(Http h) throws IOException {
        if ("/upload.php".equals(h.path)) {
            if (!"POST".equals(h.method)) {
                throw new Http.Status(405, "POST a multipart image");
            }
            upload(h);
            return;
        }
        serveStored(h);
    }

    private void upload(Http h) throws IOException {
        Http.Part part = h.part("image");
        if (part == null || part.data.length == 0) {
            throw new Http.Status(400, "image part missing");
        }
        BufferedImage image = Images.decode(part.data);
        Http.Part noResize = h.part("no_resize");
        boolean keep = noResize != null && "1".equals(new String(noResize.data, "UTF-8").trim());
        String id = UUID.randomUUID().toString().replace("-", "");
        final String url;
        if (keep || image == null) {
            // Stored as received; bytes that are no image are kept too and the processing server answers
            // -1002 (bad image) for them.
            String ext = isPng(part.data) ? "png" : "jpg";
            url = server.storeBlob("media.example", "/u/" + id + "." + ext,
                    new Images.Blob(part.data, "png".equals(ext) ? "image/png" : "image/jpeg"));
        } else {
            url = server.storeBlob("media.example", "/u/" + id + ".jpg",
                    new Images.Blob(Images.encode(Images.fit(image, RESIZE_MAX_SIDE), "jpg", 0.9f), "image/jpeg"));
        }
        server.log("upload: " + part.fileName + " " + (image == null ? "(no image)" : image.getWidth() + "x" + image.getHeight())
                + " -> " + url);
        h.text(200, url);
    }

    private static boolean isPng(byte[] data) {
        return data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    private void serveStored(Http h) throws IOException {
        if (!"GET".equals(h.method) && !"HEAD".equals(h.method)) {
            throw new Http.Status(405, "GET or HEAD");
        }
        Images.Blob blob = server.images.get("/" + h.host + h.path);
        if (blob == null) {
            throw new Http.Status(404, "no such file: " + h.path);
        }
        sendBlob(h, blob);
    }

    /** cdn.example / images.example: a stored file at that path, else a generated placeholder image. */
    void serveStoredOrPlaceholder(Http h) throws IOException {
        if (!"GET".equals(h.method) && !"HEAD".equals(h.method)) {
            throw new Http.Status(405, "GET or HEAD");
        }
        String key = "/" + h.host + h.path;
        Images.Blob blob = server.images.get(key);
        if (blob == null) {
            if (!Images.isImagePath(h.path)) {
                throw new Http.Status(404, "no such file: " + h.path);
            }
            blob = Images.placeholder(key);
        }
        sendBlob(h, blob);
    }

    static void sendBlob(Http h, Images.Blob blob) throws IOException {
        // The sticker loaders compare the ETag with the MD5 of their local copy.
        h.send(200, blob.contentType, blob.data,
                Collections.singletonMap("ETag", "\"" + Images.md5Hex(blob.data) + "\""));
    }
}
