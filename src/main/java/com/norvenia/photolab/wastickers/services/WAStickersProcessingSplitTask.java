/*
 * Wraps one Settings.WASticker configuration as a SplitTask that yields a ProcessingResultEvent or
 * a Throwable. It copies the task's comboId into a final field at construction, and its public
 * processorState starts as null.
 */
package com.norvenia.photolab.wastickers.services;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.services.processing.SplitTask;
import com.norvenia.photolab.utils.Utils;

public class WAStickersProcessingSplitTask extends SplitTask<Settings.WASticker, ProcessingResultEvent, Throwable> {
    public static final String logTag = Utils.getTag(WAStickersProcessingSplitTask.class);

    public final int comboId;
    public ProcessorState processorState;

    public WAStickersProcessingSplitTask(Settings.WASticker task) {
        super(task);
        comboId = task.comboId;
    }
}
