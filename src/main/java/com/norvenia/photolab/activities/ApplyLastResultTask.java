/*
 * Re-applies a postprocessing result on a background thread and then updates the ResultActivity
 * that started it. info.applyLastResult() runs off the main thread. Any Throwable it throws is
 * kept in a volatile field for the main thread. onPostExecute then takes one of two paths. On
 * failure it shows the error and sends the user back to photo selection for the same template. On
 * success it logs how long the work took, clears the activity's pending-return fields, installs
 * the new result event and refreshes the activity's content.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.AsyncTask;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.Locale;

class ApplyLastResultTask extends AsyncTask<ResultInfo, Void, ProcessingResultEvent> {

    /**
     * The activity's fields are read and written directly from onPostExecute, on the main thread.
     */
    final ResultActivity activity;
    final ResultInfo info;
    /**
     * Wall-clock time in milliseconds, taken when the task was created. It is used only to compute
     * the duration that is reported to analytics.
     */
    final long startTime;
    /**
     * Picks the analytics tab label: EFFECTS uses the selected tab's id, and every other kind is
     * reported as "gif".
     */
    final Postprocessing.Kind kind;

    /**
     * Written on the worker thread and read on the main thread in onPostExecute, so it is
     * volatile. It stays null when applyLastResult returns normally.
     */
    private volatile Throwable error;

    ApplyLastResultTask(ResultActivity activity, ResultInfo info, long startTime,
                     Postprocessing.Kind kind)
    {
        super();
        this.activity = activity;
        this.info = info;
        this.startTime = startTime;
        this.kind = kind;
    }

    @Override
    protected ProcessingResultEvent doInBackground(ResultInfo... infos)
    {
        // The varargs parameter is ignored; the ResultInfo passed to the constructor is the one
        // that gets applied.
        return applyLastResultInBackground();
    }

    private ProcessingResultEvent applyLastResultInBackground()
    {
        ProcessingResultEvent processingresultevent;
        try
        {
            // Any Throwable is caught, including Errors, so a failure always reaches onPostExecute
            // as a null event instead of crashing the worker thread.
            processingresultevent = info.applyLastResult();
        }
        catch(Throwable throwable)
        {
            error = throwable;
            processingresultevent = null;
        }
        return processingresultevent;
    }

    @Override
    protected void onPostExecute(ProcessingResultEvent newEvent)
    {
        // Nothing happens if the activity is finishing or destroyed, or if the task was cancelled,
        // so a late completion never touches a dead activity.
        if(!Utils.isFinishingOrDestroyed(activity) && !isCancelled())
        {
            if(newEvent == null)
            {
                Intent intent;

                // A null event means applyLastResult threw; the error stored in the background
                // step is the one shown here.
                ErrorLocalization.showError(activity.getApplicationContext(), ResultActivity.LOG_TAG, error);
                // let's start over
                intent = NewPhotoChooserActivity.createIntent(activity, activity.mTemplate);
                // With CLEAR_TOP, an existing photo chooser already in the task is reused instead
                // of stacking a new one above this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else
            {
                // Example: startTime 1000 and a current time of 1850 give a duration of 850 ms.
                long time = System.currentTimeMillis() - startTime;
                ResultInfo.PostprocessingPosition position = info.getSelectedEffectPosition();
                activity.mLastPostprocessingTemplateLegacyId = position.effectLegacyId;
                // The source type is COMBO when the template is a CompositionModel and FX
                // otherwise. The tracking info comes from the result info's last result event, not
                // from newEvent.
                AnalyticsEvent.postprocessingApply(activity, activity.mTemplate.legacyId, position.effectLegacyId, position.effectPosition, time, kind == Postprocessing.Kind.EFFECTS ? position.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US), activity.mTemplate instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX, info.getLastResultEvent().trackingInfo);
                // These fields are cleared so that a recreated activity does not run this task
                // again; onCreate restarts postprocessing whenever mReturnResultInfo is non-null.
                activity.mReturnResultInfo = null;
                activity.mReturnPostprocessingKind = null;
                activity.mResultEvent = newEvent;
            }
            // This runs on both paths. After finish() it returns at once, because
            // updateFragmentContent checks whether the activity is finishing.
            activity.updateFragmentContent();
            return;
        }
    }

}
