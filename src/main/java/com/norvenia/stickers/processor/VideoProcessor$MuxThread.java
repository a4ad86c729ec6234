package com.norvenia.stickers.processor;

import android.graphics.Bitmap;

import com.norvenia.stickers.video.ExtractDecodeEditEncodeMux;

class VideoProcessor$MuxThread extends Thread {

    /**
     * Written on the mux thread; the caller reads it only after join.
     */
    Exception error;
    private Thread callerThread;
    private String inputPath;
    private String outputPath;
    private Bitmap overlay;

    public VideoProcessor$MuxThread(Thread thread, String input, String output, Bitmap b) {
        super("MuxThread");
        callerThread = thread;
        inputPath = input;
        outputPath = output;
        overlay = b;
    }

    @Override
    public void run() {
        try {
            // All the work runs inside this constructor. Exceptions are kept so the caller can
            // rethrow them on its own thread.
            new ExtractDecodeEditEncodeMux(callerThread, inputPath, outputPath, overlay);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }
}
