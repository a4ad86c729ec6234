/*
 * Makes timestamped image file names, measures free space in the public pictures directory, and
 * deletes files either on the calling thread or on a new thread. createImageFileName keeps its
 * state in one static ImageFileNamer, whose last time and sequence count carry over between calls,
 * so names made within the same second get a numeric suffix. getAvailableSpace returns a byte
 * count, or a negative code saying why no count could be measured.
 */
package com.norvenia.stickers.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.text.SimpleDateFormat;

public class Storage {

    private static final String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

    private static Storage.ImageFileNamer imageFileNamer = new Storage.ImageFileNamer("'IMG'_yyyyMMdd_HHmmss");

    public static String createImageFileName() {
        Storage.ImageFileNamer namer = imageFileNamer;
        long now = System.currentTimeMillis();
        String name = namer.format.format(new Date(now));

        // If there are multiple pictures coming in a short interval, we add
        // a sequence count to avoid name conflicts.
        if (now / 1000 == namer.lastTimeMillis / 1000) {
            // Same whole second: 12,345,100 ms and 12,345,900 ms both divide to 12345, so the
            // second call gets suffix _1 and a third gets _2. lastTimeMillis stays at the first
            // call of that second.
            namer.sequence++;
            name = name + "_" + namer.sequence;
        } else {
            namer.lastTimeMillis = now;
            namer.sequence = 0;
        }
        return name;
    }

    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();

        // Negative results are codes: -2 while the media is being checked, -1 when it is not
        // mounted or the directory is not writable, and -3 when StatFs fails.
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return -2L;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return -1L;
        }

        File dir = new File(picturesDir);
        // The mkdirs result is ignored because the isDirectory and canWrite check below covers a
        // failed create.
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) {
            return -1L;
        }

        try {
            StatFs stat = new StatFs(picturesDir);
            // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096
            // bytes is 4,096,000,000, beyond the int range.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            Log.i("CameraStorage", "Fail to access external storage", e);
        }
        return -3L;
    }

    public static void deleteAsync(final File... files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFiles(files);
            }
        }).start();
    }

    public static void deleteFiles(File... files) {
        if (files == null || files.length == 0) {
            return;
        }
        // A null entry throws inside the try and is printed, so later files are still processed.
        for(File file : files) {
            try {
                file.delete();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static class ImageFileNamer {

        long lastTimeMillis;
        int sequence;
        SimpleDateFormat format;

        public ImageFileNamer(String format) {
            this.format = new SimpleDateFormat(format);
        }
    }
}
