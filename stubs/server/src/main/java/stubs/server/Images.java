/*
 * Part of the stand-in server (see StubServer): stands in for the image hosts of the real servers — the store
 * behind media.example uploads and processing results, and the CDNs (cdn.example stickers and previews,
 * images.example badges/previews) that serve generated solid placeholder images. Also the pixel work the
 * processing stand-in does (crop/rotate/flip of inputs, tints, text).
 */
package stubs.server;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Keeps stored files in an insertion-ordered map that drops the oldest entry once more than
 * MAX_BLOBS are held, with every access synchronized on the instance. The static helpers work on
 * BufferedImage. decode flattens any image ImageIO reads onto white as TYPE_INT_RGB, and returns
 * null for empty or unreadable bytes. encode writes JPEG at a quality clamped to 0.05..1,
 * converting to RGB first, or hands any other format to ImageIO. The geometry, colour and text
 * helpers return a new RGB image. The exceptions are rotate, flip, fit and cropAspect, which hand
 * back src itself when there is nothing to do, and cropFraction, which gives null for an empty
 * rectangle. placeholder takes its solid colour from the MD5 of the path, so one path always gets
 * the same colour and side. gif writes the frames as a looping animation.
 */
final class Images {

    /** A stored file: bytes plus content type. */
    static final class Blob {
        final byte[] data;
        final String contentType;
        final long created = System.currentTimeMillis();

        Blob(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** Oldest stored files are dropped past this count; a HEAD on a dropped upload then answers 404. */
    static final int MAX_BLOBS = Integer.getInteger("stub.maxBlobs", 400);

    private final Map<String, Blob> blobs = new LinkedHashMap<String, Blob>(64, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Blob> eldest) {
            return size() > MAX_BLOBS;
        }
    };

    synchronized void put(String path, Blob blob) {
        blobs.put(path, blob);
    }

    synchronized Blob get(String path) {
        return blobs.get(path);
    }

    synchronized boolean remove(String path) {
        return blobs.remove(path) != null;
    }

    // ---- placeholders ----

    /** Paths served by the CDN stand-ins: an image path with a known extension. */
    static boolean isImagePath(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif") || p.endsWith(".webp");
    }

    /**
     * A solid image whose colour comes from the path (same path, same image). The side is the last number
     * segment of the path between 16 and 2048 (e.g. stickers/&lt;group&gt;/1000/&lt;id&gt;.png), else 512.
     * A .webp path is answered as PNG (ImageIO writes no WebP).
     */
    static Blob placeholder(String hostAndPath) {
        int side = 512;
        String[] segments = hostAndPath.split("/");
        for (int i = segments.length - 2; i >= 0; i--) {
            if (segments[i].matches("\\d{2,4}")) {
                int n = Integer.parseInt(segments[i]);
                if (n >= 16 && n <= 2048) {
                    side = n;
                    break;
                }
            }
        }
        byte[] md5 = md5(hostAndPath.getBytes(StandardCharsets.UTF_8));
        Color color = new Color(md5[0] & 0xff, md5[1] & 0xff, md5[2] & 0xff);
        boolean png = !hostAndPath.toLowerCase().matches(".*\\.(jpg|jpeg)$");
        BufferedImage image = new BufferedImage(side, side, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, side, side);
        g.dispose();
        return png ? new Blob(encode(image, "png", 0), "image/png") : new Blob(encode(image, "jpg", 0.9f), "image/jpeg");
    }

    /**
     * A generated picture: a vertical gradient from top to bottom colour with a few discs whose places come
     * from the seed (stands in for photos in seeded docs and image search).
     */
    static BufferedImage sample(Color top, Color bottom, int w, int h, long seed) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new java.awt.GradientPaint(0, 0, top, 0, h, bottom));
        g.fillRect(0, 0, w, h);
        java.util.Random random = new java.util.Random(seed);
        for (int i = 0; i < 4; i++) {
            int d = Math.max(8, Math.min(w, h) / (3 + random.nextInt(4)));
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            g.fillOval(random.nextInt(Math.max(1, w - d)), random.nextInt(Math.max(1, h - d)), d, d);
        }
        g.dispose();
        return image;
    }

    // ---- codec ----

    /** Decodes any format ImageIO reads; null when the bytes are no image. */
    static BufferedImage decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return null;
            }
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
            return rgb;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** quality 0..1 for JPEG, ignored for PNG. */
    static byte[] encode(BufferedImage image, String format, float quality) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if ("jpg".equals(format)) {
                BufferedImage rgb = image.getType() == BufferedImage.TYPE_INT_RGB ? image : copyRgb(image);
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(Math.max(0.05f, Math.min(1f, quality)));
                try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
                    writer.setOutput(ios);
                    writer.write(null, new IIOImage(rgb, null, null), param);
                } finally {
                    writer.dispose();
                }
            } else {
                ImageIO.write(image, format, out);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BufferedImage copyRgb(BufferedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
    }

    // ---- geometry ----

    /** Crops by fractions (l, t, r, b) in 0..1; a rect that leaves no pixel is refused with null. */
    static BufferedImage cropFraction(BufferedImage src, float l, float t, float r, float b) {
        int x0 = clamp(Math.round(Math.min(l, r) * src.getWidth()), 0, src.getWidth());
        int x1 = clamp(Math.round(Math.max(l, r) * src.getWidth()), 0, src.getWidth());
        int y0 = clamp(Math.round(Math.min(t, b) * src.getHeight()), 0, src.getHeight());
        int y1 = clamp(Math.round(Math.max(t, b) * src.getHeight()), 0, src.getHeight());
        if (x1 - x0 < 1 || y1 - y0 < 1) {
            return null;
        }
        return copyRgb(src.getSubimage(x0, y0, x1 - x0, y1 - y0));
    }

    /** Rotation by a multiple of 90 degrees clockwise (other angles round to the nearest). */
    static BufferedImage rotate(BufferedImage src, int degrees) {
        int quarter = Math.floorMod(Math.round(degrees / 90f), 4);
        if (quarter == 0) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = quarter == 2 ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                : new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                if (quarter == 1) {
                    dst.setRGB(h - 1 - y, x, rgb);
                } else if (quarter == 2) {
                    dst.setRGB(w - 1 - x, h - 1 - y, rgb);
                } else {
                    dst.setRGB(y, w - 1 - x, rgb);
                }
            }
        }
        return dst;
    }

    /** flip as the app's CropNRotateBase gives it: bit 1 = vertical (top and bottom swap), bit 2 = horizontal. */
    static BufferedImage flip(BufferedImage src, int flip) {
        if ((flip & 3) == 0) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (flip & 2) != 0 ? w - 1 - x : x;
                int sy = (flip & 1) != 0 ? h - 1 - y : y;
                dst.setRGB(x, y, src.getRGB(sx, sy));
            }
        }
        return dst;
    }

    /** Scales down so the longer side is at most maxSide (never up). */
    static BufferedImage fit(BufferedImage src, int maxSide) {
        int longer = Math.max(src.getWidth(), src.getHeight());
        if (maxSide <= 0 || longer <= maxSide) {
            return src;
        }
        double scale = (double) maxSide / longer;
        return scale(src, Math.max(1, (int) Math.round(src.getWidth() * scale)),
                Math.max(1, (int) Math.round(src.getHeight() * scale)));
    }

    static BufferedImage scale(BufferedImage src, int w, int h) {
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /** Centre crop to width/height = aspect. */
    static BufferedImage cropAspect(BufferedImage src, double aspect) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (aspect <= 0) {
            return src;
        }
        int cw = w;
        int ch = (int) Math.round(w / aspect);
        if (ch > h) {
            ch = h;
            cw = (int) Math.round(h * aspect);
        }
        return copyRgb(src.getSubimage((w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch)));
    }

    // ---- colour ----

    /** Blends every pixel towards color by strength 0..1. */
    static BufferedImage tint(BufferedImage src, Color color, double strength) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        double s = Math.max(0, Math.min(1, strength));
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int p = src.getRGB(x, y);
                int r = (int) Math.round(((p >> 16) & 0xff) * (1 - s) + color.getRed() * s);
                int g = (int) Math.round(((p >> 8) & 0xff) * (1 - s) + color.getGreen() * s);
                int b = (int) Math.round((p & 0xff) * (1 - s) + color.getBlue() * s);
                dst.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return dst;
    }

    static BufferedImage grayscale(BufferedImage src) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int v = luma(src.getRGB(x, y));
                dst.setRGB(x, y, (v << 16) | (v << 8) | v);
            }
        }
        return dst;
    }

    static BufferedImage sepia(BufferedImage src) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int p = src.getRGB(x, y);
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                int nr = clamp((int) (0.393 * r + 0.769 * g + 0.189 * b), 0, 255);
                int ng = clamp((int) (0.349 * r + 0.686 * g + 0.168 * b), 0, 255);
                int nb = clamp((int) (0.272 * r + 0.534 * g + 0.131 * b), 0, 255);
                dst.setRGB(x, y, (nr << 16) | (ng << 8) | nb);
            }
        }
        return dst;
    }

    static BufferedImage invert(BufferedImage src) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                dst.setRGB(x, y, ~src.getRGB(x, y) & 0xffffff);
            }
        }
        return dst;
    }

    /** Blocks of the given size take their mean colour. */
    static BufferedImage pixelate(BufferedImage src, int block) {
        int bs = Math.max(2, block);
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int by = 0; by < src.getHeight(); by += bs) {
            for (int bx = 0; bx < src.getWidth(); bx += bs) {
                long r = 0, g = 0, b = 0, n = 0;
                int ex = Math.min(bx + bs, src.getWidth());
                int ey = Math.min(by + bs, src.getHeight());
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int p = src.getRGB(x, y);
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                int mean = (int) ((r / n) << 16 | (g / n) << 8 | (b / n));
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        dst.setRGB(x, y, mean);
                    }
                }
            }
        }
        return dst;
    }

    /**
     * Caricature: a radial bulge around the centre (strength 0..1 enlarges the middle), by inverse mapping.
     */
    static BufferedImage bulge(BufferedImage src, double strength) {
        int w = src.getWidth();
        int h = src.getHeight();
        double cx = w / 2.0;
        double cy = h / 2.0;
        double radius = Math.min(w, h) / 2.0;
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx;
                double dy = y - cy;
                double d = Math.sqrt(dx * dx + dy * dy);
                int sx = x;
                int sy = y;
                if (d < radius && d > 0) {
                    double k = Math.pow(d / radius, strength);
                    sx = clamp((int) Math.round(cx + dx * k), 0, w - 1);
                    sy = clamp((int) Math.round(cy + dy * k), 0, h - 1);
                }
                dst.setRGB(x, y, src.getRGB(sx, sy));
            }
        }
        return dst;
    }

    /** A frame of the given colour, width a fraction of the shorter side. */
    static BufferedImage frame(BufferedImage src, Color color, double fraction) {
        BufferedImage dst = copyRgb(src);
        int border = Math.max(1, (int) Math.round(Math.min(src.getWidth(), src.getHeight()) * fraction));
        Graphics2D g = dst.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, dst.getWidth(), border);
        g.fillRect(0, dst.getHeight() - border, dst.getWidth(), border);
        g.fillRect(0, 0, border, dst.getHeight());
        g.fillRect(dst.getWidth() - border, 0, border, dst.getHeight());
        g.dispose();
        return dst;
    }

    /** Left half mirrored onto the right half. */
    static BufferedImage mirror(BufferedImage src) {
        BufferedImage dst = copyRgb(src);
        int w = src.getWidth();
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = w / 2; x < w; x++) {
                dst.setRGB(x, y, src.getRGB(w - 1 - x, y));
            }
        }
        return dst;
    }

    /** The images side by side at the height of the first, in order. */
    static BufferedImage sideBySide(BufferedImage[] images) {
        int h = images[0].getHeight();
        int total = 0;
        int[] widths = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            widths[i] = Math.max(1, (int) Math.round(images[i].getWidth() * (double) h / images[i].getHeight()));
            total += widths[i];
        }
        BufferedImage dst = new BufferedImage(total, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int x = 0;
        for (int i = 0; i < images.length; i++) {
            g.drawImage(images[i], x, 0, widths[i], h, null);
            x += widths[i];
        }
        g.dispose();
        return dst;
    }

    /**
     * Draws text inside the box given by fractions of the image (x0..x1, y0..y1), scaled to the box height,
     * right-aligned when right is set, over a translucent shadow.
     */
    static BufferedImage drawText(BufferedImage src, String text, double x0, double y0, double x1, double y1,
                                  Color color, String fontName, boolean right) {
        BufferedImage dst = copyRgb(src);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int bx = (int) Math.round(Math.min(x0, x1) * dst.getWidth());
        int by = (int) Math.round(Math.min(y0, y1) * dst.getHeight());
        int bw = Math.max(8, (int) Math.round(Math.abs(x1 - x0) * dst.getWidth()));
        int bh = Math.max(8, (int) Math.round(Math.abs(y1 - y0) * dst.getHeight()));
        float size = bh;
        Font font = new Font(fontName == null ? Font.SANS_SERIF : fontName, Font.BOLD, Math.round(size));
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        while (fm.stringWidth(text) > bw && size > 6) {
            size -= 1;
            font = font.deriveFont(size);
            g.setFont(font);
            fm = g.getFontMetrics();
        }
        int tx = right ? bx + bw - fm.stringWidth(text) : bx;
        int ty = by + (bh + fm.getAscent() - fm.getDescent()) / 2;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g.setColor(Color.BLACK);
        g.drawString(text, tx + 1, ty + 1);
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(color);
        g.drawString(text, tx, ty);
        g.dispose();
        return dst;
    }

    /** Hue-rotated copies of src, one per frame (the animated_effect stand-in). */
    static BufferedImage[] hueFrames(BufferedImage src, int frames) {
        BufferedImage[] out = new BufferedImage[frames];
        for (int f = 0; f < frames; f++) {
            float shift = (float) f / frames;
            BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            float[] hsb = new float[3];
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    int p = src.getRGB(x, y);
                    Color.RGBtoHSB((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff, hsb);
                    dst.setRGB(x, y, Color.HSBtoRGB((hsb[0] + shift) % 1f, hsb[1], hsb[2]) & 0xffffff);
                }
            }
            out[f] = dst;
        }
        return out;
    }

    /** An endlessly looping GIF of the frames, delayMs apart. */
    static byte[] gif(BufferedImage[] frames, int delayMs) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.prepareWriteSequence(null);
                for (int i = 0; i < frames.length; i++) {
                    javax.imageio.ImageTypeSpecifier type = javax.imageio.ImageTypeSpecifier.createFromRenderedImage(frames[i]);
                    javax.imageio.metadata.IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
                    String format = meta.getNativeMetadataFormatName();
                    javax.imageio.metadata.IIOMetadataNode root = (javax.imageio.metadata.IIOMetadataNode) meta.getAsTree(format);
                    javax.imageio.metadata.IIOMetadataNode gce = child(root, "GraphicControlExtension");
                    gce.setAttribute("disposalMethod", "none");
                    gce.setAttribute("userInputFlag", "FALSE");
                    gce.setAttribute("transparentColorFlag", "FALSE");
                    gce.setAttribute("delayTime", Integer.toString(Math.max(1, delayMs / 10)));
                    gce.setAttribute("transparentColorIndex", "0");
                    if (i == 0) {
                        javax.imageio.metadata.IIOMetadataNode apps = child(root, "ApplicationExtensions");
                        javax.imageio.metadata.IIOMetadataNode app = new javax.imageio.metadata.IIOMetadataNode("ApplicationExtension");
                        app.setAttribute("applicationID", "NETSCAPE");
                        app.setAttribute("authenticationCode", "2.0");
                        app.setUserObject(new byte[]{1, 0, 0});
                        apps.appendChild(app);
                    }
                    meta.setFromTree(format, root);
                    writer.writeToSequence(new IIOImage(frames[i], null, meta), null);
                }
                writer.endWriteSequence();
            } finally {
                writer.dispose();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static javax.imageio.metadata.IIOMetadataNode child(javax.imageio.metadata.IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (javax.imageio.metadata.IIOMetadataNode) root.item(i);
            }
        }
        javax.imageio.metadata.IIOMetadataNode node = new javax.imageio.metadata.IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    static Color parseColor(String hex, Color fallback) {
        if (hex == null) {
            return fallback;
        }
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            long v = Long.parseLong(h, 16);
            return h.length() == 8 ? new Color((int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff)
                    : new Color((int) v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int luma(int p) {
        return clamp((int) Math.round(0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff)), 0, 255);
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Mean colour as #RRGGBB (image search accentColor). */
    static String accentColor(BufferedImage image) {
        long r = 0, g = 0, b = 0;
        int step = Math.max(1, Math.min(image.getWidth(), image.getHeight()) / 32);
        long n = 0;
        for (int y = 0; y < image.getHeight(); y += step) {
            for (int x = 0; x < image.getWidth(); x += step) {
                int p = image.getRGB(x, y);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
                n++;
            }
        }
        return String.format("%02X%02X%02X", r / n, g / n, b / n);
    }

}
