/*
 * Base activity that passes the intent and restored bundle through
 * Utils.applyClassLoaderToIntentAndBundle before the framework sees them, refreshes cached display
 * dimensions on create, and hands itself to AnalyticsHelper on start and stop. It keeps paused and
 * destroyed flags for subclasses and other code to query.
 */
package com.norvenia.stickers.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Utils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set before super.onPause and cleared only after super.onResume, so it is true across the
     * whole paused window.
     */
    private boolean paused = false;

    public boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(Utils.applyClassLoaderToIntentAndBundle(this, getIntent(), savedInstanceState));
        DisplayDimension.updateDisplayDimensions(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.primeTracker(this);

    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onStop() {
        AnalyticsHelper.primeTrackerForActivity(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Public so other code can check for a destroyed activity; set before super.onDestroy.
        destroyed = true;
        super.onDestroy();
    }


    /**
     * Each options-menu callback returns false, so no framework options menu is shown or handled.
     */
    @Override
    @Deprecated
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
