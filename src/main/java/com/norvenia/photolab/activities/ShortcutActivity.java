/*
 * Turns launcher shortcut actions into navigation and then finishes. The best, trending and
 * profile actions open MainActivity on the matching content, and any other action opens the plain
 * main screen. "feeling lucky" keeps the activity alive while ShortcutActivity$2 loads a random
 * effect and a 7-second ShortcutActivity$1 timeout races it. The two sides meet through loadTask:
 * onPostExecute nulls it and removes the timeout, and the timeout acts only if cancelTask() still
 * finds the task running.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;

public class ShortcutActivity extends BaseActivity {
    static final String TAG = Utils.tagOf(ShortcutActivity.class);
    AsyncTask<Void, Void, Intent> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null, so the base class restores no saved state.
        super.onCreate(null);

        Intent intent = null;
        // On recreation nothing is launched again; the activity just finishes.
        if (savedInstanceState == null) {
            Intent launchIntent = getIntent();
            String action;
            if (launchIntent != null && !Utils.isNullOrEmpty(action = launchIntent.getAction())) {
                switch (action) {
                    case "com.norvenia.photolab.action.feeling_lucky":
                        Handler handler = new Handler(getMainLooper());
                        // give up on the random effect after a timeout and open the main screen
                        handler.postDelayed(new ShortcutActivity$1(this), 7000);
                        Context appContext = getApplicationContext();
                        loadTask = new ShortcutActivity$2(this, appContext, handler);
                        loadTask.execute();
                        // Returns before finish(), so the activity stays until the task or the
                        // timeout closes it.
                        return;

                    case "com.norvenia.photolab.action.tab_best":
                        intent = MainActivity.createIntentForContentWithType(
                            this, false, Tab.COMPOSITION_TAB_ID, FeedFragment.FeedType.BEST);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;

                    case "com.norvenia.photolab.action.tab_tranding":
                        intent = MainActivity.createIntentForContentWithType(
                                this, false, Tab.COMPOSITION_TAB_ID, FeedFragment.FeedType.TRENDING);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    case "com.norvenia.photolab.action.my_profile":
                        intent = MainActivity.createIntentForContent(this, false, Tab.PROFILE_TAB_ID);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                }
                // An unrecognised action leaves intent null and falls back to the main screen.
                if (intent == null) {
                    openMainScreen();
                } else {
                    startActivity(intent);
                }
            }
        }

        finish();
    }

    void openMainScreen() {
        startActivity(MainActivity.createIntent(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTask();
    }


    /**
     * Returns true only when this call cancelled a live, uncancelled task. The timeout uses this
     * to tell whether the load already finished, in which case loadTask is null.
     */
    boolean cancelTask() {
        try {
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
                return true;
            }
        }
        catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }
}
