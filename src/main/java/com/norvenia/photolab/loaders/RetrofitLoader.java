/*
 * Runs a subclass's network request off the main thread and keeps the last outcome as a Response
 * holding data or the exception. Each start delivers the kept Response again, and a new request
 * runs only when there is none or a change was flagged through reload or the observer on uri.
 * Subclasses read the last successful data through getData; reset drops both the observer and the
 * kept Response.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import com.norvenia.photolab.utils.Utils;

public abstract class RetrofitLoader<D, R> extends AsyncTaskLoader<RetrofitLoader.Response<D>> {

    private final Uri uri;
    private final R request;
    private Response<D> response;
    public ContentObserver contentObserver;

    public RetrofitLoader(Context context, R request, Uri uri) {
        super(context);
        this.uri = uri;
        this.request = request;
    }

    @Override
    public final Response<D> loadInBackground() {
        return fetchResponse();
    }

    /**
     * Only Exception is caught, so an Error is not wrapped. The outcome is kept in the field for
     * later starts and for getData.
     */
    private Response<D> fetchResponse() {
        try {
            response = Response.ofData(requestData(request));
        } catch (Exception ex) {
            response = Response.ofError(ex);
        }
        return response;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();

        if(contentObserver == null && !Utils.isEmptyUri(uri)) {
            // Uses the main looper, so onContentChanged is called on the main thread; uri and its
            // descendants are watched and self notifications are not delivered.
            contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                public boolean deliverSelfNotifications() {
                    return false;
                }

                public void onChange(boolean selfChange) {
                    RetrofitLoader.this.onContentChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
        }

        // A kept response is handed over first. A new load follows only when there is none or
        // takeContentChanged() is true.
        if (response != null) {
            deliverResult(response);
        }

        if (takeContentChanged() || response == null) {
            forceLoad();
        }
    }

    @Override
    public void onReset() {

        // Unregistered before the parent reset and cleared, so the next start registers a fresh
        // observer.
        if(contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        super.onReset();
        response = null;
    }

    /**
     * Loads again: at once while the loader is started, otherwise on its next start.
     */
    public void reload() {
        onContentChanged();
    }

    /**
     * Returns null both before the first load and after a failed load.
     */
    protected final D getData() {
        return (response != null && !response.hasError()) ? response.data : null;
    }

    /**
     * The factories set exactly one of data and exception; success data may still be null, since
     * hasError only checks exception.
     */
    static class Response<D> {

        Exception exception;
        D data;

        static <D> Response<D> ofData(D data) {
            final Response<D> response = new Response<>();
            response.data = data;
            return response;
        }

        static <D> Response<D> ofError(Exception exception) {
            final Response<D> response = new Response<>();
            response.exception = exception;
            return response;
        }

        public final boolean hasError() {
            return this.exception != null;
        }
    }

    public abstract D requestData(R request) throws Exception;

    public interface Callback<D> {

        RetrofitLoader<D, ?> createLoader();

        void onSuccess(D data);

        void onError(Exception ex);
    }

}
