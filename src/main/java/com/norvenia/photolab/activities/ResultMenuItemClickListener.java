/*
 * Handles the toolbar's save and share items on the result screen. A listener installed through
 * the activity's override gets first chance at every click. For save or share, the handler logs an
 * analytics action, starts a new session id and opens ShareActivity with request code 7867. Video
 * results open without a transition; other results use a shared-element transition on the collage
 * view. onActivityResult in the activity reads back what ShareActivity returns.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.norvenia.aiportraits.R;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class ResultMenuItemClickListener implements Toolbar.OnMenuItemClickListener {

    final ResultActivity activity;

    ResultMenuItemClickListener(ResultActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        // The click is consumed while the activity is finishing, or when the delegate listener
        // handles it.
        if(Utils.isFinishingOrDestroyed(activity) || activity.mToolbarMenuItemClickListener != null && activity.mToolbarMenuItemClickListener.onMenuItemClick(item))
        {
            return true;
        }

        int itemId = item.getItemId();
        if(itemId == R.id.download || itemId == R.id.menu_share)
        {
            // Returning false leaves the click unhandled when there is no result or the activity
            // was just resumed.
            if(!activity.hasResultEvent() || activity.wasResumedRecently())
            {
                return false;
            }

            activity.resumeTime = SystemClock.elapsedRealtime();

            // The menu_share item maps to "share" and the download item to "save_to_device";
            // compositions log their analytic id, and templates log legacyId plus tracking info.
            String action = itemId == R.id.menu_share ? "share" : "save_to_device";
            if(activity.mTemplate instanceof CompositionModel)
                AnalyticsEvent.compositionResultAction(activity, activity.mTemplate.getAnalyticId(), action);
            else
                AnalyticsEvent.templateResultAction(activity, activity.mTemplate.legacyId, action, activity.mResultEvent.trackingInfo);

            // The new id makes later events from the finished run fail the session check, and it
            // changes how maybeStopOpeProcessor decides.
            activity.mSessionId = BaseEvent.newSessionId();
            Intent intent = ShareActivity.createIntentWithExtras(activity, activity.mSessionId, activity.mTemplate, activity.mResultEvent, activity.getResultFragmentBundle(), activity.mCreatedCompositionCollageBundle, activity.mCreatedComposition, activity.mWatermarkRemoved, action, Emotion.getFrom(activity.mResultEvent.extras));

            // Videos start without transition options; images hide the add view and animate the
            // collage view under the name "collage".
            if(activity.mResultEvent.kind == ProcessingResultEvent.Kind.VIDEO)
            {
                activity.startActivityForResult(intent, 7867);
            } else
            {
                View imageView = activity.findViewById(R.id.collageView);
                Pair<View, String>[] sharedElements = null;
                if(imageView != null)
                {
                    activity.setAddViewVisible(false);
                    sharedElements = new Pair[] {
                        new Pair<>(imageView, "collage")
                    };
                }
                ActivityOptionsCompat options = Utils.makeTransitionOptions(activity, sharedElements);
                ActivityCompat.startActivityForResult(activity, intent, 7867, options.toBundle());
            }
            return true;
        }

        return false;
    }
}
