package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

/**
 * Base loader that runs query on the worker thread and holds the latest cursor; subclasses supply
 * only query and its source.
 */
public abstract class BasicCursorLoader<T> extends AsyncTaskLoader<Cursor> {
    protected Cursor cursor;
    protected final Loader<Cursor>.ForceLoadContentObserver contentObserver;
    protected final T source;

    public BasicCursorLoader(Context context, T source) {
        super(context);
        this.source = source;
        this.contentObserver = new ForceLoadContentObserver();
    }

    public abstract Cursor query(T t);

    /**
     * When the loader is reset the incoming cursor is closed and never stored. Otherwise it replaces the held
     * one, and the old cursor is closed only if it is a different, still-open object, so
     * re-delivering the same cursor keeps it open.
     */
    private void replaceCursor(Cursor cursor) {
        if (this.isReset()) {
            if (cursor != null) {
                cursor.unregisterContentObserver(this.contentObserver);
                cursor.close();
                return;
            }
            return;
        }
        Cursor cursor2 = this.cursor;
        this.cursor = cursor;
        if (this.isStarted()) {
            super.deliverResult(cursor);
        }
        if (cursor2 != null && cursor2 != cursor && !cursor2.isClosed()) {
            cursor2.unregisterContentObserver(this.contentObserver);
            cursor2.close();
        }
    }

    @Override
    public final void onReset() {
        super.onReset();
        cancelLoad();
        Cursor cursor = this.cursor;
        if (cursor != null && !cursor.isClosed()) {
            this.cursor.unregisterContentObserver(this.contentObserver);
            this.cursor.close();
        }
        this.cursor = null;
    }

    @Override
    public final void onStartLoading() {
        // Re-delivers the held cursor first; a new load is started when takeContentChanged() is true or nothing is
        // held yet.
        Cursor cursor = this.cursor;
        if (cursor != null) {
            replaceCursor(cursor);
        }
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    public final void onStopLoading() {
        cancelLoad();
    }

    @Override
    public final void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(this.contentObserver);
            cursor.close();
        }
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor query = query(this.source);
        if (query != null) {
            // Fill the cursor window on the background thread
            query.getCount();
            query.registerContentObserver(this.contentObserver);
        }
        return query;
    }

    @Override
    public final void deliverResult(Cursor cursor) {

        replaceCursor(cursor);
    }
}
