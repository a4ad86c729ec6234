/*
 * Generates WhatsApp stickers for a photo in one blocking pass. It selects the stickers that are
 * not yet loaded and are allowed for the user's pro status, fetches composition docs for their
 * combo ids in requests of up to 200, and builds a ProcessorState for each sticker. Pooled workers
 * then poll those states round-robin from a shared queue until each task finishes. A sticky
 * progress event is posted for each success, then one WAProcessingStickersEvent with all results
 * and errors.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.WAStickersAnalyticsInfo;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.services.WAStickersProcessingSplitTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class WAProcessorUtils {

    private static final String TAG = Utils.getTag(WAProcessorUtils.class);

    public static void processWAStickers(final OpeProcessor opeProcessor, final double start,
                                         ImageProcessModel[] processModels, final TemplateModel templateModel,
                                         CropNRotateModel[] cropModels, int imageIndex, int replaceFaceIndex,
                                         Bundle params)
            throws InterruptedException {
        Context context = opeProcessor.getApplicationContext();
        // The "generate_more" parameter unlocks pro stickers even without a stored purchase.
        boolean generateMoreStickers = params != null && params.getBoolean("generate_more");
        WAStickersModel waStickersModel = WAStickersModel.getCurrent(context);

        Set<Settings.WASticker> stickersSet;
        boolean isPro = generateMoreStickers || BillingWrapper.isProStored(context);

        // stickers that are not loaded yet and are not locked as pro
        {
            List<Settings.WASticker> stickerList = Settings.getWAStickers(context);
            if (Utils.isEmpty(stickerList)) {
                stickersSet = null;
            } else {
                boolean tabProLocked = Settings.isWAStickersTabProLocked(context);
                stickersSet = new HashSet<>();
                for (Settings.WASticker sticker : stickerList) {
                    if (sticker == null) continue;
                    // A sticker counts as already loaded when the current model holds an image
                    // under its key; loaded stickers are not regenerated.
                    boolean isLoaded = !Utils.isEmpty(waStickersModel.stickerImages)
                            && waStickersModel.stickerImages.get(WAStickersModel.keyOf(sticker)) != null;
                    if (isLoaded) continue;

                    // skip pro not unlocked
                    if (sticker.isPro() && (!isPro || tabProLocked)) continue;
                    stickersSet.add(sticker);
                }
            }
        }

        if (Utils.isEmpty(stickersSet)) {
            // With nothing to generate, listeners still receive a final event whose single error
            // sits under a blank sticker key, and no progress events are posted.
            Settings.WASticker stickerKey = new Settings.WASticker();
            LinkedHashMap<Settings.WASticker, Throwable> errors = new LinkedHashMap<>(1);
            errors.put(stickerKey, new IllegalStateException("Empty sticker set"));
            EventBus.getDefault().postSticky(new WAProcessingStickersEvent(start, new HashMap<Settings.WASticker, ProcessingResultEvent>(), errors));
            return;
        }

        List<CompositionAPI.Doc> docs;
        {
            int batchSize = 200;
            docs = new ArrayList<>(stickersSet.size());
            Set<Integer> comboIds = new HashSet<>(stickersSet.size());
            List<Integer> batch = new ArrayList<>(Math.min(batchSize, comboIds.size()));
            for (Iterator<Settings.WASticker> iterator = stickersSet.iterator(); iterator.hasNext(); ) {
                Settings.WASticker sticker = iterator.next();
                int comboId = sticker.comboId;
                // Stickers sharing a combo id put it in the batch only once.
                if (comboIds.add(comboId)) batch.add(comboId);

                // A request is sent when the batch reaches 200 ids or at the last sticker: 450
                // distinct ids give requests of 200, 200 and 50.
                if (!batch.isEmpty() && (batch.size() >= batchSize || !iterator.hasNext())) {
                    try {
                        String comboIdsString = TextUtils.join(",", batch);
                        Response<List<CompositionAPI.Doc>> response = RestClient.getClient(context).batchDocForceProd(comboIdsString).execute();
                        // The batch is cleared only once a response arrives; if execute throws,
                        // its ids stay and are sent again with the next request, if one follows.
                        batch.clear();
                        if (!response.raw().isSuccessful()) {
                            // A failed response adds no docs, so the stickers it covered later get
                            // NoSuchTemplate.
                            continue;
                        }
                        docs.addAll(response.body());
                    } catch (Throwable throwable) {
                        Log.e(OpeProcessor.TAG, "Fetch combo failed " + comboId, throwable);
                    }
                }
            }

            FeedLoader.joinTemplateModels(new DbHelper(context), new HashMap<Integer, TemplateModel>(), docs);
        }

        // compositions by combo id
        SparseArray<CompositionModel> combosMap;
        {
            combosMap = new SparseArray<>(docs.size());
            for (CompositionAPI.Doc doc : docs) {
                // Compositions are keyed by the doc id cast to int, matching the sticker comboId
                // lookup below.
                combosMap.put((int) doc.id, new CompositionModel(context, doc, "wa", null, -1));
            }
        }

        int threadCount = Utils.getPreloadCount(context);
        // The pool never has more threads than stickers: a preload count of 4 with 2 stickers
        // gives 2 threads.
        threadCount = Math.min(threadCount, stickersSet.size());
        final ExecutorService service = Executors.newFixedThreadPool(Math.min(stickersSet.size(), threadCount));
        final List<Callable<Void>> tasks = new ArrayList<>(threadCount);

        final List<WAStickersProcessingSplitTask> processingQueueTasks = new ArrayList<>(stickersSet.size());
        final ConcurrentLinkedQueue<WAStickersProcessingSplitTask> processingQueue = new ConcurrentLinkedQueue<>();
        final HashMap<Settings.WASticker, ProcessingResultEvent> results = new HashMap<>();
        final LinkedHashMap<Settings.WASticker, Throwable> errors = new LinkedHashMap<>();

        for (Settings.WASticker sticker : stickersSet) {
            int comboId = sticker.comboId;
            CompositionModel composition = combosMap.get(comboId);

            // Every sticker gets a task, including ones without a composition, so each one ends up
            // in either results or errors.
            WAStickersProcessingSplitTask task = new WAStickersProcessingSplitTask(sticker);
            processingQueueTasks.add(task);
            processingQueue.add(task);

            if (composition == null) {
                // This task gets no processor state, so workers never process it and it carries
                // only this error.
                task.error = new NoSuchTemplate("Combo not found " + comboId);
                continue;
            }

            WAStickersAnalyticsInfo analyticsInfo = new WAStickersAnalyticsInfo(composition.legacyId, null, AnalyticsEvent.ProcessingType.WAStickerTab);
            ProcessorState state = new ProcessorState(opeProcessor, start, processModels,
                    composition, templateModel, analyticsInfo, cropModels,
                    imageIndex, replaceFaceIndex, 0,
                    true);
            task.processorState = state;
        }

        final int finalThreadCount = threadCount;
        final int tasksCount = processingQueueTasks.size();
        // Shared by all workers; it counts finished tasks whether they succeeded or failed.
        final AtomicInteger completedCount = new AtomicInteger(0);

        for (int i = 0; i < finalThreadCount; i++) {
            tasks.add(new Callable<Void>() {
                @Override
                public Void call() throws InterruptedException {
                    while (true) {
                        // A worker exits as soon as it finds the queue empty; a task another
                        // worker puts back later is handled by the workers still looping.
                        WAStickersProcessingSplitTask task = processingQueue.poll();
                        if (task == null) {
                            return null;
                        }
                        Settings.WASticker sticker = task.key;

                        if (opeProcessor.workerThread.isInterrupted()) {
                            // Stopping the pool interrupts the other workers as well, so the whole
                            // batch stops when the processor's worker thread is interrupted.
                            service.shutdownNow();
                            throw new InterruptedException();
                        }

                        if (!task.isFinished()) {
                            ProcessorState state = task.processorState;
                            if (state != null) {
                                try {
                                    // Each pass makes one attempt: an empty result URI means the
                                    // result is not ready, and the task stays unfinished and goes
                                    // back in the queue.
                                    if (!Utils.isEmpty(state.fetchResultUri())) {
                                        task.result = state.downloadResult();
                                        AnalyticsEvent.trackProcessing(state.context, true, task.comboId);
                                    }
                                } catch (Throwable throwable) {
                                    // Any throwable, whether from fetching or downloading, becomes
                                    // the task's error and is logged to analytics as a failed
                                    // processing.
                                    task.error = throwable;
                                    AnalyticsEvent.trackProcessing(state.context, false, task.comboId);
                                }
                            }
                        }

                        if (!task.isFinished()) {
                            // not ready yet, retry later
                            processingQueue.offer(task);
                        } else {
                            // Failures also advance the count, so with 5 tasks and the second one
                            // failing, the success events show 1/5, then 3/5 and so on.
                            int completed = completedCount.incrementAndGet();
                            if (task.isSucceeded()) {
                                EventBus.getDefault().postSticky(new WAProcessingProgressEvent(start, sticker, task.result, completed, tasksCount));
                            }
                        }
                    }
                }
            });
        }

        try {
            // Blocks until every worker has returned or thrown; shutdown in finally releases the
            // pool threads either way.
            service.invokeAll(tasks);
        } finally {
            service.shutdown();
        }

        // Any task that did not succeed, including one left unfinished after an interruption, is
        // recorded under errors with whatever error it holds.
        for (WAStickersProcessingSplitTask task : processingQueueTasks) {
            if (task.isSucceeded()) {
                ProcessingResultEvent result = task.result;
                results.put(task.key, result);
            } else {
                Throwable throwable = task.error;
                errors.put(task.key, throwable);
            }
        }

        // Posted only after all workers have stopped, so it follows every progress event from this
        // batch.
        EventBus.getDefault().postSticky(new WAProcessingStickersEvent(start, results, errors));
    }
}
