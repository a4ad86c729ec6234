package com.norvenia.stickers.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norvenia.stickers.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Like IntentService, handles the intents one at a time on a worker thread, and stops when the
 * queue is empty. Destroying the service interrupts the intent being handled; long work calls
 * checkInterrupted between steps to stop early.
 */
public abstract class InterruptibleIntentService extends Service {
    private final String name;
    private ExecutorService executor;
    private final AtomicInteger pending = new AtomicInteger();

    public InterruptibleIntentService(String name) {
        this.name = name;
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract void handleIntent(Intent intent);

    /**
     * Throws when the current thread has been interrupted; the flag is left set.
     */
    public static void checkInterrupted() throws InterruptedException {
        Utils.throwIfInterrupted(Thread.currentThread());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "InterruptibleIntentService[" + name + "]"));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                if (pending.decrementAndGet() == 0) {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
