/*
 * Keeps one process-wide stickers model and persists it as JSON in WAStickers.json in the app's
 * files directory. The constructor starts a thread that holds the manager's monitor while it reads
 * the file, or creates and writes an empty model, and then sets loaded and wakes any waiters.
 * getModel and saveModel lock the same monitor and wait until that load has finished, so callers
 * block rather than see an unloaded model. Writes also run under the monitor, either on the
 * calling thread or on a new thread, and serialize a copy of the model.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.util.Log;

import com.norvenia.photolab.models.config.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

import okhttp3.internal.Util;

public class WAStickersManager {

    /**
     * volatile so the unsynchronized first read in getInstance sees a fully constructed manager.
     */
    private static volatile WAStickersManager instance;

    private final Context appContext;
    final File storeFile;

    boolean loaded = false;
    WAStickersModel model;

    public static WAStickersManager getInstance(Context context) {
        WAStickersManager manager = instance;
        // Double-checked locking: only the first caller builds the manager, under the class lock,
        // and later calls return it without locking.
        if (manager == null) {
            synchronized (WAStickersManager.class) {
                if ((manager = instance) == null) {
                    instance = manager = new WAStickersManager(context.getApplicationContext());
                }
            }
        }
        return manager;
    }

    private WAStickersManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.storeFile = new File(context.getFilesDir(), "WAStickers.json");
        this.loaded = false;
        this.model = null;

        synchronized (this) {
            loaded = false;
        }

        new Thread("WAStickers-load") {
            @Override
            public void run() {
                // Holding the monitor for the whole load makes callers of getModel and saveModel
                // wait in waitUntilLoaded until the notifyAll below.
                synchronized (WAStickersManager.this) {
                    if (!loaded) {
                        WAStickersModel model = null;
                        // A missing file is replaced at once by an empty model, which is also
                        // written to disk.
                        if (!storeFile.exists()) {
                            Log.w("WAStickersStore", "WAStickers cache " + storeFile + " not found, reset to default");
                            model = new WAStickersModel();
                            writeToFile(model);
                        } else {
                            if (!storeFile.canRead()) {
                                Log.w("WAStickersStore", "Attempt to read preferences cache " + storeFile + " without permission");
                            }
                            try {
                                if (storeFile.canRead()) {
                                    BufferedInputStream str = null;
                                    try {
                                        str = new BufferedInputStream(new FileInputStream(storeFile),
                                                16 * 1024);
                                        // Gson parses the stream into the model; read or parse
                                        // failures, and an unreadable file, leave model null.
                                        model = Helper.getGson().fromJson(new InputStreamReader(str), WAStickersModel.class);
                                    } catch (IOException e) {
                                        Log.w("WAStickersStore", "getSharedPreferences", e);
                                    } finally {
                                        Util.closeQuietly(str);
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        // Any failed load still ends with an empty model, so the load never leaves
                        // model null.
                        if (model != null) {
                            WAStickersManager.this.model = model;
                        } else {
                            WAStickersManager.this.model = new WAStickersModel();
                        }
                        loaded = true;
                        WAStickersManager.this.notifyAll();
                    }
                }
            }
        }.start();
    }

    /**
     * Must be called while holding this manager's monitor, since wait() releases it until
     * notifyAll; interrupts are swallowed and the wait resumes until loaded is true.
     */
    private void waitUntilLoaded() {
        while (!loaded) {
            try {
                WAStickersManager.this.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final WAStickersModel getModel() {
        synchronized (this) {
            waitUntilLoaded();
            return model;
        }
    }

    public final void saveModel(WAStickersModel model, boolean background) {

        final WAStickersModel m = model;
        synchronized (this) {
            waitUntilLoaded();
            WAStickersManager.this.model = m;
        }

        // The background thread writes whatever model is current when it gets the lock, which may
        // be one set by a later save.
        if (background) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (WAStickersManager.this) {
                        writeToFile(WAStickersManager.this.model);
                    }
                }
            }).start();
            return;
        }
        synchronized (this) {
            writeToFile(WAStickersManager.this.model);
        }
    }

    private void writeToFile(WAStickersModel stickersModel) {
        // Serializes a copy that holds its own HashMap, so Gson walks a separate map rather than
        // the live one.
        final WAStickersModel copy = WAStickersModel.copyOf(stickersModel);

        if (storeFile.exists()) {
            // The old file is removed before writing, so a failed write leaves no file and the
            // next load starts from an empty model.
            storeFile.delete();
        }
        Writer writer = null;
        try {
            writer = new FileWriter(storeFile);
            Helper.getGson().toJson(copy, writer);
            writer.close();
        } catch (IOException e) {
            Log.w("WAStickersStore", "writeToFile: Got exception:", e);
            // A partly written file is deleted so that the next load does not parse truncated
            // JSON.
            if (storeFile.exists()) {
                if (!storeFile.delete()) {
                    Log.e("WAStickersStore", "Couldn't clean up partially-written cache " +
                            storeFile);
                }
            }
        } finally {
            Util.closeQuietly(writer);
        }
    }
}
