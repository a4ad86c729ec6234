package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.core.util.Pair;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

/**
 * Loads a cursor plus data built from it. The cursor stays open while it is the current result,
 * and is closed when it is replaced, cancelled or reset.
 */
abstract class BasicCursorDataLoader<D> extends AsyncTaskLoader<Pair<Cursor, D>> {
    protected final Loader<Pair<Cursor, D>>.ForceLoadContentObserver observer
            = new ForceLoadContentObserver();

    protected Pair<Cursor, D> result;

    public BasicCursorDataLoader(Context context) {
        super(context);
    }

    // Called for a result whose load was canceled
    @Override
    public final void onCanceled(Pair<Cursor, D> data) {
        releaseResult(data);
    }

    // Delivers a freshly loaded result
    @Override
    public final void deliverResult(Pair<Cursor, D> data) {
        replaceResult(data);
    }

    // Runs on the background thread
    @Override
    public final Pair<Cursor, D> loadInBackground() {
        return loadResult();
    }

    /**
     * createCursor must not return null. getCount runs on the background thread so the query
     * executes there, then the observer is registered so content changes force a reload.
     */
    public Pair<Cursor, D> loadResult() {
        Cursor cursor = createCursor();
        cursor.getCount();
        cursor.registerContentObserver(observer);
        // buildResult runs after createCursor in the same load, so subclasses may pass state
        // between the two through fields.
        D data = buildResult(cursor);
        return Pair.create(cursor, data);
    }

    public void replaceResult(Pair<Cursor, D> newResult) {
        // When the loader is reset, the new cursor is closed and never stored.
        if (isReset()) {
            if (newResult.first != null) {
                newResult.first.unregisterContentObserver(observer);
                newResult.first.close();
            }
            return;
        }
        Pair<Cursor, D> oldResult = this.result;
        this.result = newResult;
        if (isStarted()) {
            super.deliverResult(newResult);
        }
        // The old cursor is closed only after the new result is stored and delivered. The identity
        // check matters because onStartLoading() passes the current result back in, and that cursor must stay
        // open.
        if (oldResult != newResult && oldResult != null && oldResult.first != null &&
                !oldResult.first.isClosed()) {
            oldResult.first.unregisterContentObserver(observer);
            oldResult.first.close();
        }
    }

    @Override
    public final void onStartLoading() {
        // A cached result is redelivered without reloading unless takeContentChanged() reports a change.
        if (result != null && !takeContentChanged()) {
            replaceResult(result);
            return;
        }
        forceLoad();
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    /**
     * Null-safe and skips cursors that are already closed.
     */
    public void releaseResult(Pair<Cursor, D> result) {
        if (result != null && result.first != null && !result.first.isClosed()) {
            result.first.unregisterContentObserver(this.observer);
            result.first.close();
        }
    }

    @Override
    public final void onReset() {

        super.onReset();
        cancelLoad();

        if (result != null && result.first != null && !result.first.isClosed()) {
            result.first.unregisterContentObserver(observer);
            result.first.close();
        }

        // Cleared so the next start loads from scratch.
        result = null;
    }

    public abstract Cursor createCursor();

    public abstract D buildResult(Cursor cursor);
}
