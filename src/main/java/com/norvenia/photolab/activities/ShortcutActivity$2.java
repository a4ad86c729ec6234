/*
 * Background task for the "feeling lucky" shortcut. doInBackground fetches the trending feed,
 * picks one doc at random, joins its templates into the local database and wraps the doc in a
 * deep-link intent for NewPhotoChooserActivity. On any failure it falls back to a random local
 * template, and it returns null if that also fails. onPostExecute clears the activity's loadTask
 * and removes the timeout from the shared handler. It then starts the chooser over MainActivity,
 * or opens the main screen, and finishes the activity.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.core.app.TaskStackBuilder;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

import java.util.List;
import java.util.Random;

import retrofit2.Response;

class ShortcutActivity$2 extends AsyncTask<Void, Void, Intent> {

    final ShortcutActivity activity;

    final Context getAppContext;
    
    final Handler handler;

    ShortcutActivity$2(ShortcutActivity activity, Context context, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        getAppContext = context;
    }

    @Override
    protected Intent doInBackground(Void[] voids) {
        return buildShortcutIntent();
    }

    @Override
    protected void onPostExecute(Intent nextIntent) {
        activity.loadTask = null;
        // Drops the pending timeout runnable, so it cannot open the main screen a second time
        // after this result.
        handler.removeCallbacksAndMessages(null);
        if (!(activity.isFinishedOrDestroyed() || isCancelled())) {
            if (nextIntent != null) {
                // TaskStackBuilder puts MainActivity beneath the chooser, so Back from the chooser
                // lands on the main screen.
                TaskStackBuilder.create(activity).addNextIntent(MainActivity.createIntent((Context) activity)).addNextIntent(nextIntent).startActivities();
            } else {
                activity.openMainScreen();
            }
            activity.finish();
        }
    }

    private Intent buildShortcutIntent() {
        if (activity.isFinishedOrDestroyed() || isCancelled()) {
            return null;
        }
        try {
            Response<List<CompositionAPI.Doc>> response = RestClient.getClient(getAppContext).trendingFeed().execute();
            if (response.raw().isSuccessful()) {
                FeedLoader.notifyFeedChanged(activity);
                List<CompositionAPI.Doc> docs = response.body();
                // An empty list counts as a bad answer and goes to the local fallback, because the
                // random index below needs at least one doc.
                if (docs.isEmpty()) {
                    throw new IllegalServerAnswer();
                }
                CompositionAPI.Doc doc = docs.get(new Random().nextInt(docs.size()));
                new DbHelper(getAppContext).joinTemplates(doc);
                Intent chooseIntent = NewPhotoChooserActivity.createDeepLinkIntent(getAppContext, new CompositionModel(getAppContext, doc, "shortcut", null, -1));
                chooseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return chooseIntent;
            }
            String errorReason = ErrorHandler.parseServerError(response);
            // A non-success response also goes to the fallback. The server's parsed reason is the
            // message when present; otherwise the HTTP status message is used.
            throw new HttpException(response.raw().code(), Utils.isNullOrEmpty(errorReason) ? response.raw().message() : errorReason);
        }
        catch (Throwable error) {
            error.printStackTrace();
            // fall back to a random template from the local database
            try {
                Intent chooseIntent2 = NewPhotoChooserActivity.createDeepLinkIntent(getAppContext, new DbHelper(getAppContext).getRandomTemplate());
                chooseIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return chooseIntent2;
            }
            catch (Throwable fallbackError) {
                fallbackError.printStackTrace();
                return null;
            }
        }
    }
}
