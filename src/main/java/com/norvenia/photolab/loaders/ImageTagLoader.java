/*
 * Fetches the tag list for a fixed query from ImageSearchAPI. A non-empty list that is already
 * loaded is returned again without a request. Any failure is reported to analytics and then
 * rethrown to the loader.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.List;

import retrofit2.Response;

public class ImageTagLoader extends RetrofitLoader {

    private String tagQuery;

    @Override
    public final Object requestData(Object data) throws Exception {
        return loadTags((ImageSearchAPI) data);
    }

    public ImageTagLoader(Context context, ImageSearchAPI imageSearchAPI, String tagQuery) {
        super(context, imageSearchAPI, null);
        this.tagQuery = tagQuery;
    }

    @SuppressWarnings("unchecked")
    private List<ImageSearchAPI.Tag> loadTags(ImageSearchAPI api) throws Exception {

        // An empty or missing list is fetched again.
        final List<ImageSearchAPI.Tag> currentTags = (List<ImageSearchAPI.Tag>) getData();
        if (!Utils.isCollectionEmpty(currentTags)) {
            return currentTags;
        }

        retrofit2.Response<List<ImageSearchAPI.Tag>> response = null;
        try {
            response = api.tags(tagQuery).execute();

            if (!response.raw().isSuccessful()) {
                if (response.raw().code() == 401) {
                    throw new UnauthorizedResponse(response);
                } else {
                    throw new ErrorServerResponse(response);
                }
            }

            final List<ImageSearchAPI.Tag> tags = response.body();
            if (tags == null) {
                throw new IllegalServerAnswer();
            }

            return tags;
        } catch (Throwable ex) {
            AnalyticsEvent.logError(getContext(), response != null ? response.raw().code() : -1,
                    response != null ? response.raw().message() : ex.toString(), tagQuery);
            throw ex;
        }
    }
}
