/*
 * Fetches the meActivities feed page by page through CompositionAPI. With refreshing set and a
 * list already loaded, the next page is requested after the last item's id and appended; otherwise
 * the first page replaces the list. Notifications on ACTIONS_URI make the parent reload.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivitiesLoader extends RetrofitLoader<List<CompositionAPI.UserActivity>, CompositionAPI> {

    public static final Uri ACTIONS_URI = Utils.toContentUri("any_user_actions");

    protected ProfileActivitiesLoader(Context context, CompositionAPI api) {
        super(context, api, ACTIONS_URI);
    }

    /**
     * endReached is true after a page came back empty; while paging with it set, the current list
     * is returned without a request.
     */
    public boolean endReached;
    public boolean refreshing;

    @Override
    public final List<CompositionAPI.UserActivity> requestData(CompositionAPI data) throws Exception {
        List<CompositionAPI.UserActivity> oldData = getData();
        long id = 0;
        // Example: 20 loaded items whose last id is 980 with refreshing set give
        // meActivities(980), and the 20 items go before the new ones. With refreshing unset, id
        // stays 0 and the first page is fetched.
        if (refreshing && !Utils.isEmpty(oldData)) {
            id = oldData.get(oldData.size() - 1).id;
        }
        // Cleared on every call, so each further page needs refreshing set again.
        refreshing = false;

        if (!Utils.isEmpty(oldData) && id > 0) {
            oldData = new ArrayList<>(oldData);
            if (endReached) {
                return oldData;
            }
        } else {
            oldData = null;
        }

        endReached = false;

        final retrofit2.Call<List<CompositionAPI.UserActivity>> call = id == 0 ? data.meActivities() :
                data.meActivities(id);

        final retrofit2.Response<List<CompositionAPI.UserActivity>> response = call.execute();

        // A 401 throws UnauthorizedResponse and any other failing status throws
        // ErrorServerResponse; the parent stores either as an error Response.
        if (!response.raw().isSuccessful()) {
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            throw new ErrorServerResponse(response);
        }

        final List<CompositionAPI.UserActivity> body = response.body();
        if (body == null) {
            throw new IllegalServerAnswer();
        }

        // Measured before filtering, so a page with only invalid types does not end paging.
        endReached = Utils.isEmpty(body);

        final List<CompositionAPI.UserActivity> preparedData = new ArrayList<>(body.size());

        for (CompositionAPI.UserActivity item : body) {
            if (item.isValidType()) {
                preparedData.add(item);
            }
        }

        if (!Utils.isEmpty(oldData)) {
            preparedData.addAll(0, oldData);
        }

        return preparedData;
    }
}
