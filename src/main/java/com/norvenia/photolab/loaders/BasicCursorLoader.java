package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

/**
 * Holds at most one open cursor. It is replaced on each delivery and closed on cancel or reset.
 */
public abstract class BasicCursorLoader extends AsyncTaskLoader<Cursor> {

    protected final Loader<Cursor>.ForceLoadContentObserver observer;

    protected Cursor cursor;

    public BasicCursorLoader(Context context) {
        super(context);
        this.observer = new ForceLoadContentObserver();
    }

    private void replaceCursor(Cursor newCursor) {
        // When the loader is reset, the new cursor is closed and never stored.
        if (isReset()) {
            if (newCursor != null) {
                newCursor.unregisterContentObserver(observer);
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The old cursor is closed after the new one is delivered. onStartLoading() passes the current cursor
        // back in, so the same cursor must not be closed.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.unregisterContentObserver(observer);
            oldCursor.close();
        }
    }

    @Override
    public final void onStartLoading() {
        // Redelivers any held cursor first, then reloads if the content changed or nothing is held yet.
        if (cursor != null) {
            replaceCursor(cursor);
        }

        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    // Called for a cursor whose load was canceled
    @Override
    public final void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
        }
    }

    // Delivers a freshly loaded cursor
    @Override
    public final void deliverResult(Cursor cursor) {
        replaceCursor(cursor);
    }

    @Override
    public final void onReset() {
        super.onReset();
        cancelLoad();

        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
        }

        cursor = null;
    }

    // Runs on the background thread
    @Override
    public final Cursor loadInBackground() {

        // loadCursor must not return null. getCount makes the query run on this thread before the
        // observer is registered.
        Cursor cursor = loadCursor();
        cursor.getCount();
        cursor.registerContentObserver(observer);
        return cursor;
    }

    public abstract Cursor loadCursor();
}
