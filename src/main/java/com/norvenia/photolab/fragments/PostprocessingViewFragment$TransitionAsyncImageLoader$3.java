/*
 * Runs after a load of the current result fails. On the executor it checks whether the main
 * processing result's file exists. Back on the main thread, and only if the failed key is still
 * the latest result, it reports to PostprocessingActivity either the original failure or a
 * FileNotFoundException for the missing main file.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;

class PostprocessingViewFragment$TransitionAsyncImageLoader$3 extends AsyncTask<Uri, Void, Uri> {
    final PostprocessingViewFragment.TransitionAsyncImageLoader loader;
    final Uri key;
    final Exception error;

    PostprocessingViewFragment$TransitionAsyncImageLoader$3(PostprocessingViewFragment.TransitionAsyncImageLoader loader, Uri uri, Exception exception) {
        this.loader = loader;
        this.key = uri;
        this.error = exception;
    }

    @Override
    protected Uri doInBackground(Uri... uris) {
        Uri uri = uris[0];
        File file = new File(uri.getPath());
        // Null means the main file exists; a non-null Uri names the main file that is missing.
        return file.isFile() ? null : uri;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        if (!Utils.isDead(this.loader.fragment) && this.loader.fragment.mResultInfo != null) {
            // A failure for a result that has since been replaced is dropped.
            if (this.loader.fragment.mResultInfo.getLastResultEvent().resultUri.equals(this.key)) {
                FragmentActivity activity = this.loader.fragment.getActivity();
                if (activity instanceof PostprocessingActivity) {
                    Exception exception;
                    if (Utils.isEmpty(uri)) {
                        uri = this.key;
                        exception = this.error;
                    } else {
                        exception = new FileNotFoundException(uri.getPath());
                    }
                    ((PostprocessingActivity) activity).onImageLoadError(uri, exception);
                }
            }
        }
    }
}
