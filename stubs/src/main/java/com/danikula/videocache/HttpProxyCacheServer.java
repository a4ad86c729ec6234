// Stand-in for AndroidVideoCache (com.danikula.videocache.HttpProxyCacheServer), which no registry serves: a small
// HTTP proxy on 127.0.0.1 that downloads each remote video once into a cache file and serves the player from that
// file (with byte ranges), while it downloads and afterwards. A fully cached video is handed out as its file URI.
// The cache keeps at most the given size and number of files, dropping the least recently used.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String PARTIAL_SUFFIX = ".download";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File cacheRoot;
    private final long maxCacheSize;
    private final int maxCacheFilesCount;
    private final Map<String, CachedVideo> videos = new HashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "VideoCacheWorker");
            thread.setDaemon(true);
            return thread;
        }
    });
    private ServerSocket serverSocket;

    HttpProxyCacheServer(File cacheRoot, long maxCacheSize, int maxCacheFilesCount) {
        this.cacheRoot = cacheRoot;
        this.maxCacheSize = maxCacheSize;
        this.maxCacheFilesCount = maxCacheFilesCount;
    }

    /**
     * The address the player should open for url: the cache file's URI once the video is fully cached, else the
     * proxy's local URL for it (or url itself if the proxy cannot be started).
     */
    public String getProxyUrl(String url) {
        File cached = new File(cacheRoot, fileName(url));
        if (cached.exists()) {
            cached.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(cached).toString();
        }
        try {
            int port = ensureStarted();
            return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Proxy is not available, using the original url", e);
            return url;
        }
    }

    /**
     * Unlike the library, this stub has no shutdown(), so once started the server socket and its
     * daemon acceptor thread stay open for the rest of the process.
     */
    private synchronized int ensureStarted() throws IOException {
        if (serverSocket == null) {
            if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
                throw new IOException("Cannot create the cache folder " + cacheRoot);
            }
            final ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            serverSocket = socket;
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(socket);
                }
            }, "VideoCacheProxy");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return serverSocket.getLocalPort();
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Log.e(TAG, "Accepting a player connection failed", e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            long offset = 0;
            String header;
            while (!TextUtils.isEmpty(header = readLine(in))) {
                if (header.toLowerCase(Locale.US).startsWith("range:")) {
                    Matcher m = RANGE.matcher(header);
                    if (m.find()) {
                        offset = Long.parseLong(m.group(1));
                    }
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || parts[1].length() < 2) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            videoFor(url).sendTo(out, offset);
        } catch (IOException e) {
            Log.d(TAG, "Player connection ended: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The video of url, with its download started; a failed or since dropped one is fetched anew. */
    private synchronized CachedVideo videoFor(String url) {
        CachedVideo video = videos.get(url);
        if (video == null || video.failure != null || (video.done && !video.file.exists())) {
            video = new CachedVideo(url, new File(cacheRoot, fileName(url)));
            videos.put(url, video);
            final CachedVideo download = video;
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    download.download();
                }
            });
        }
        return video;
    }

    /** Deletes the least recently used complete cache files while there are too many or they are too big. */
    private synchronized void trimCache() {
        File[] files = cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        List<File> complete = new ArrayList<>();
        long total = 0;
        for (File f : files) {
            if (f.isFile() && !f.getName().endsWith(PARTIAL_SUFFIX)) {
                complete.add(f);
                total += f.length();
            }
        }
        File[] sorted = complete.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File l, File r) {
                return Long.compare(l.lastModified(), r.lastModified());
            }
        });
        int count = sorted.length;
        for (File f : sorted) {
            if (total <= maxCacheSize && count <= maxCacheFilesCount) {
                break;
            }
            long length = f.length();
            if (f.delete()) {
                total -= length;
                count--;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    /** The cache file name of url: the MD5 of the url, with the url's file extension if it has one. */
    private static String fileName(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        String ext = "";
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && path.length() - dot <= 5) {
                ext = path.substring(dot);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte d : digest) {
                sb.append(String.format(Locale.US, "%02x", d));
            }
            return sb + ext;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One remote video: downloaded once into its cache file while any number of players read from it. */
    private final class CachedVideo {
        final String url;
        final File file;
        final File partial;
        long length = -1;
        long available;
        boolean started;
        volatile boolean done;
        String mime;
        volatile IOException failure;

        CachedVideo(String url, File file) {
            this.url = url;
            this.file = file;
            this.partial = new File(file.getPath() + PARTIAL_SUFFIX);
        }

        void download() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Source answered " + code + " for " + url);
                }
                synchronized (this) {
                    length = connection.getContentLength();
                    mime = connection.getContentType();
                    started = true;
                    notifyAll();
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                        synchronized (this) {
                            available += n;
                            notifyAll();
                        }
                    }
                }
                synchronized (this) {
                    if (length >= 0 && available != length) {
                        throw new IOException("Source ended after " + available + " of " + length + " bytes");
                    }
                    if (!partial.renameTo(file)) {
                        throw new IOException("Cannot move the downloaded video to " + file);
                    }
                    length = available;
                    done = true;
                    notifyAll();
                }
                trimCache();
            } catch (IOException e) {
                Log.e(TAG, "Caching " + url + " failed", e);
                synchronized (this) {
                    failure = e;
                    partial.delete();
                    notifyAll();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** Answers one player request from the cache file, starting at offset, waiting for bytes not yet downloaded. */
        void sendTo(OutputStream out, long offset) throws IOException {
            RandomAccessFile source;
            long total;
            synchronized (this) {
                while (!started && failure == null) {
                    await();
                }
                if (failure != null) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                    return;
                }
                total = length;
                // Opened under the lock, so the file is not renamed in between; an open file stays readable after.
                source = new RandomAccessFile(done ? file : partial, "r");
            }
            try {
                if (total < 0 || offset >= total) {
                    offset = 0;
                }
                StringBuilder headers = new StringBuilder();
                headers.append(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
                headers.append("Accept-Ranges: bytes\r\n");
                if (mime != null) {
                    headers.append("Content-Type: ").append(mime).append("\r\n");
                }
                if (total >= 0) {
                    headers.append("Content-Length: ").append(total - offset).append("\r\n");
                    if (offset > 0) {
                        headers.append("Content-Range: bytes ").append(offset).append('-').append(total - 1)
                                .append('/').append(total).append("\r\n");
                    }
                }
                headers.append("Connection: close\r\n\r\n");
                out.write(headers.toString().getBytes("US-ASCII"));

                byte[] buffer = new byte[16 * 1024];
                long position = offset;
                while (true) {
                    long ready;
                    synchronized (this) {
                        // Every request waits on the one download from byte 0 until it reaches
                        // position. AndroidVideoCache instead streams a range request that lies
                        // far beyond the cached bytes straight from the source, without caching
                        // it.
                        while (available <= position && !done && failure == null) {
                            await();
                        }
                        if (failure != null) {
                            throw new IOException("Source failed", failure);
                        }
                        ready = done ? length : available;
                    }
                    if (position >= ready) {
                        break;
                    }
                    source.seek(position);
                    int n = source.read(buffer, 0, (int) Math.min(buffer.length, ready - position));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    position += n;
                }
                out.flush();
            } finally {
                source.close();
            }
        }

        private void await() throws IOException {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
        }
    }

    public static final class Builder {
        private final File cacheRoot;
        /**
         * Both limits are enforced together in trimCache, whereas in AndroidVideoCache the later
         * call of maxCacheSize or maxCacheFilesCount replaces the other's limit.
         */
        private long maxCacheSize = 512 * 1024 * 1024;
        private int maxCacheFilesCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        public Builder maxCacheSize(long maxSize) {
            this.maxCacheSize = maxSize;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            this.maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, maxCacheSize, maxCacheFilesCount);
        }
    }
}
