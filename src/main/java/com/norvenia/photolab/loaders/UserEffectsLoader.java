/*
 * Loads effects for one of three feeds (the current user's, one user's, or the community's) a page
 * at a time through CompositionAPI, and appends each page to the list already held. loadNextPage
 * and refresh set the offset field and then call reload. requestData takes that offset, resets it,
 * issues the matching request and merges the result. endReached is set from the last page's size,
 * and it lets a later next-page load return the held list without a request.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.fragments.UserEffectsFragment;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class UserEffectsLoader extends RetrofitLoader<List<Effect>, Object> {
    private static final Uri meEffectsUri = Utils.toContentUri("me/effects");
    private static final Uri communityEffectsUri = Utils.toContentUri("community-effects");

    private UserEffectsFragment.Type type;
    private final int userId;
    private int offset = 0;
    public boolean endReached;

    public UserEffectsLoader(Context context, CompositionAPI api, UserEffectsFragment.Type type, int userId) {
        super(context, api, uriFor(type, userId));
        this.type = type;
        this.userId = userId;
    }

    /**
     * Only USER builds a per-user path, such as effects/user/42. ME and COMMUNITY reuse the
     * constants above, and any other type throws.
     */
    private static Uri uriFor(UserEffectsFragment.Type type, int userId) {
        switch (type) {
            case ME: {
                return meEffectsUri;
            }
            case USER: {
                return Utils.toContentUri("effects/user/" + userId);
            }
            case COMMUNITY: {
                return communityEffectsUri;
            }
            default:
                throw new IllegalArgumentException("type");
        }
    }

    @Override
    public final List<Effect> requestData(Object param) throws Exception {
        final CompositionAPI api = (CompositionAPI) param;
        // The pending offset is consumed and reset here, so a plain reload without loadNextPage
        // starts again from the first page.
        int offset = this.offset;
        this.offset = 0;

        final List<Effect> currentData = getData();
        final boolean currentDataAvailable = !Utils.isEmpty(currentData);

        ArrayList<Effect> sum = null;
        // Held items are kept only for a next-page load. With 100 held and offset 100, sum copies
        // them, and if the last page was already reached they come back unchanged with no request.
        if (currentDataAvailable && offset > 0) {
            sum = new ArrayList<>(currentData);
            if (endReached) {
                return sum;
            }
        }

        endReached = false;

        Call<List<Effect>> call = null;
        switch (type) {
            case ME: {
                if (offset == 0) {
                    call = api.meEffects();
                } else {
                    call = api.meEffects(offset);
                }
                break;
            }
            case USER: {
                // A non-positive user id leaves call null, which ends in the exception below.
                if (userId > 0) {
                    if (offset == 0) {
                        call = api.userEffects(userId);
                    } else {
                        call = api.userEffects(userId, offset);
                    }
                }
                break;
            }
            case COMMUNITY: {
                if (offset == 0) {
                    call = api.communityEffects();
                } else {
                    call = api.communityEffects(offset);
                }
                break;
            }
        }

        if (call == null) {
            throw new IllegalArgumentException("Bad FeedType");
        }

        retrofit2.Response<List<Effect>> retrofitResponse = call.execute();
        final okhttp3.Response response = retrofitResponse.raw();
        // A 401 becomes UnauthorizedResponse, any other failing status becomes
        // ErrorServerResponse, and a null body becomes IllegalServerAnswer. endReached stays false
        // after any of these.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                throw new UnauthorizedResponse(retrofitResponse);
            }

            throw new ErrorServerResponse(retrofitResponse);
        }

        List<Effect> items = retrofitResponse.body();

        if (items == null) {
            throw new IllegalServerAnswer();
        }

        // a page with fewer than 100 items is the last one
        this.endReached = Utils.isEmpty(items) || items.size() < 100;

        if (Utils.isEmpty(sum)) {
            return items;
        }

        // With 100 held and a returned page of 40, the result is 140 items with the held ones
        // first, and endReached is true because 40 is under 100.
        items.addAll(0, sum);

        return items;
    }

    public final void loadNextPage() {

        final List<Effect> currentData = getData();
        // The offset equals the count held, so the request starts after the last item. With
        // nothing held it asks for the first page.
        offset = Utils.isEmpty(currentData) ? 0 : currentData.size();

        reload();
    }

    public final void refresh() {
        this.offset = 0;
        reload();
    }
}
