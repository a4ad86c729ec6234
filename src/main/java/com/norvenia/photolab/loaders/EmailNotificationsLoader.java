/*
 * Turns URI pairs into CropNRotateModel objects on a background thread and hands the list to
 * Callback.onLoaded in onPostExecute. The callback runs only if the task was not cancelled. Each
 * model wraps an ImageUriPair built from the pair's first URI, a null middle value and the pair's
 * second URI.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;

import java.util.ArrayList;
import java.util.List;

public class EmailNotificationsLoader extends AsyncTask<Void, Void, ArrayList<CropNRotateModel>> {
    protected final Context context;
    private final List<Pair<Uri, Uri>> uriPairs;
    private final Callback callback;

    public EmailNotificationsLoader(@NonNull Context context,
                                    @NonNull List<Pair<Uri, Uri>> uriPairs,
                                    @NonNull Callback callback) {
        // Keeps the application context, so the task holds no reference to a shorter-lived caller
        // context.
        this.context = context.getApplicationContext();
        this.uriPairs = uriPairs;
        this.callback = callback;
    }

    protected ArrayList<CropNRotateModel> buildModels(Void... voids) {
        if (this.isCancelled()) {
            return null;
        }

        final int size = uriPairs.size();
        // An empty list cancels the task, so onPostExecute's check skips the callback entirely.
        if (size <= 0) {
            this.cancel(false);
            return null;
        }

        try {
            ArrayList<CropNRotateModel> models = new ArrayList<>(size);

            ArrayList<Uri> uris = new ArrayList<>(size);
            for (Pair<Uri, Uri> pair : uriPairs) {
                uris.add(pair.first);
            }

            for (Pair<Uri, Uri> pair : uriPairs) {
                ImageUriPair imageUriPair = new ImageUriPair(pair.first, null, pair.second);
                CropNRotateModel model = new CropNRotateModel(imageUriPair);
                models.add(model);
            }

            return models;
        } catch (Throwable throwable) {
            // A failure while building returns null, which reaches the callback as a null list.
            throwable.printStackTrace();
        }

        return null;
    }

    @Override
    protected ArrayList<CropNRotateModel> doInBackground(Void... voids) {
        return buildModels(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<CropNRotateModel> models) {
        if (!isCancelled()) {
            callback.onLoaded(models);
        }
    }


    public interface Callback {
        void onLoaded(@Nullable ArrayList<CropNRotateModel> models);
    }
}
