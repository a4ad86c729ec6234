/*
 * Fetches the current user's friend list with one blocking CompositionAPI request and returns it
 * as the loader's data.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Response;

public class FbFriendsLoader extends RetrofitLoader<List<CompositionAPI.User>, CompositionAPI> {

    public FbFriendsLoader(Context context, CompositionAPI api) {
        super(context, api, null);
    }

    @Override
    public final List<CompositionAPI.User> requestData(CompositionAPI api) throws Exception {
        retrofit2.Response<List<CompositionAPI.User>> resp = api.meFriends().execute();
        // A 401 becomes UnauthorizedResponse and any other unsuccessful status becomes
        // ErrorServerResponse; a null body later becomes IllegalServerAnswer.
        if (!resp.raw().isSuccessful()) {
            if (resp.raw().code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedResponse(resp);
            } else {
                throw new ErrorServerResponse(resp);
            }
        }

        List<CompositionAPI.User> friendList = resp.body();
        if (friendList == null) {
            throw new IllegalServerAnswer();
        }

        return friendList;
    }


}
