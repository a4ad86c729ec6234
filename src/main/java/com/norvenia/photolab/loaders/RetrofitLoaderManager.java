/*
 * Starts or reuses a loader for a RetrofitLoader.Callback and routes each finished Response to
 * onError or onSuccess.
 */
package com.norvenia.photolab.loaders;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class RetrofitLoaderManager {

    public static <D> Loader initLoader(LoaderManager loaderManager, int id,
                                        final RetrofitLoader.Callback<D> callback) {
        // LoaderManager reuses an existing loader with this id, so createLoader runs only when
        // none exists; Bundle.EMPTY is passed as args.
        return loaderManager.initLoader(id, Bundle.EMPTY, new LoaderManager.LoaderCallbacks() {

            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                return callback.createLoader();
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onLoadFinished(Loader loader, Object data) {
                // The raw callbacks type needs this cast; the stack trace is printed after onError
                // has run.
                final RetrofitLoader.Response<D> response = (RetrofitLoader.Response<D>) data;
                if (response.hasError()) {
                    callback.onError(response.exception);
                    response.exception.printStackTrace();
                } else {
                    callback.onSuccess(response.data);
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {

            }
        });
    }
}
