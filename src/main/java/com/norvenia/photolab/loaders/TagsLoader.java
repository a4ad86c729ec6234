/*
 * Fetches trending tags with searchTrending, logging a request event and then a success or an
 * error event. Once a non-empty list is loaded, later loads return it without a network call.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.List;

public class TagsLoader extends RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> {

    public TagsLoader(Context context, CompositionAPI request) {
        super(context, request, null);
    }

    @Override
    public final List<CompositionAPI.Tag> requestData(CompositionAPI request) throws Exception {
       return fetchTags(request);
    }

    private List<CompositionAPI.Tag> fetchTags(CompositionAPI data) throws Exception {
        // Logged on every call, including calls answered from the kept list.
        AnalyticsEvent.logTagsRequest(getContext());

        List<CompositionAPI.Tag> oldData = getData();
        if (!Utils.isEmpty(oldData)) {
            return oldData;
        }
        retrofit2.Response<List<CompositionAPI.Tag>> response = null;

        try {
            retrofit2.Call<List<CompositionAPI.Tag>> call = data.searchTrending();
            response = call.execute();
            if (!response.raw().isSuccessful()) {
                if (response.raw().code() == 401) {
                    throw new UnauthorizedResponse(response);
                }
                throw new ErrorServerResponse(response);
            }

            final List<CompositionAPI.Tag> body = response.body();
            if (body == null) {
                throw new IllegalServerAnswer();
            }

            AnalyticsEvent.logTagsSuccess(getContext());
            return body;
        } catch (Throwable e) {
            // Example: a network failure before any answer logs code -1 and the exception text; a
            // 500 answer logs 500 and its message. The error is rethrown so the parent stores it
            // as an error Response.
            AnalyticsEvent.logTagsError(getContext(), response != null ? response.raw().code() : -1, response != null ? response.raw().message() : e.toString());
            throw e;
        }
    }
}
