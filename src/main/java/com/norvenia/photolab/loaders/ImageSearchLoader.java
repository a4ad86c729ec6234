/*
 * Runs a paged image search through ImageSearchAPI. Setting loadMore before reload continues from
 * the current result's nextOffset and puts the earlier items in front of the new ones;
 * setSearchTerm restarts from the first page. An empty search term returns an empty TestSearch
 * without any request.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

import retrofit2.Response;

public class ImageSearchLoader extends RetrofitLoader {

    public static final Long PAGE_SIZE = 40L;
    private Long offsetStep;

    public String query;
    private String searchTerm;
    public boolean loadMore;
    public boolean endReached;
    private String language = null;

    /**
     * Example of the page size: 3 columns gives 39, 4 gives 40, and 0 or fewer columns gives null.
     */
    public ImageSearchLoader(Context context, ImageSearchAPI api, String query, String searchTerm, int cols) {
        super(context, api, null);
        this.query = query;
        this.searchTerm = searchTerm;
        // largest multiple of the column count that fits in a page
        this.offsetStep = cols > 0 ? PAGE_SIZE - PAGE_SIZE % cols : null;
    }

    public final void setSearchTerm(String searchTerm) {
        loadMore = false;
        this.searchTerm = searchTerm;
        reload();
    }

    @Override
    public final Object requestData(Object data) throws Exception {
        final ImageSearchAPI api = (ImageSearchAPI) data;
        if (Utils.isTextEmpty(searchTerm)) {
            return new ImageSearchAPI.TestSearch();
        }

        // The offset comes from the current data only when paging; otherwise the first page is
        // fetched.
        long nextOffset = 0;
        final ImageSearchAPI.TestSearch currentTestSearch = (ImageSearchAPI.TestSearch) getData();
        if (loadMore && currentTestSearch != null) {
            nextOffset = currentTestSearch.nextOffset;
        }

        loadMore = false;

        // The earlier items are kept only when paging from a positive offset.
        final ArrayList<ImageSearchAPI.TestSearchItem> currentFeed = currentTestSearch != null && !Utils.isCollectionEmpty(currentTestSearch.value)
                && (nextOffset > 0)
                ? currentTestSearch.value : null;

        // When the end has been reached, a copy of the current result is returned and no request
        // is made.
        if (!Utils.isCollectionEmpty(currentFeed) && (nextOffset > 0) && endReached) {
            final ImageSearchAPI.TestSearch first = new ImageSearchAPI.TestSearch();
            first.value = new ArrayList<>(currentTestSearch.value);
            first.nextOffset = currentTestSearch.nextOffset;
            return first;
        }
        endReached = false;

        // A zero offset is sent as null, so the first page goes out without an offset.
        retrofit2.Response<ImageSearchAPI.TestSearch> response = api.search(query, searchTerm, offsetStep, language, nextOffset != 0 ? nextOffset : null)
                .execute();
        if (!response.raw().isSuccessful()) {
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }

        final ImageSearchAPI.TestSearch testSearch = response.body();
        if (testSearch == null) {
            throw new IllegalServerAnswer();
        }

        // Example: if the request used offset 80 and the server answers with nextOffset 80, the
        // offset did not advance and paging ends.
        endReached = Utils.isCollectionEmpty(testSearch.value) || nextOffset >= testSearch.nextOffset;

        // Prepending the earlier items keeps the list's order from page to page.
        if (!Utils.isCollectionEmpty(currentFeed)) {
            if (Utils.isCollectionEmpty(testSearch.value)) {
                testSearch.value = currentFeed;
            } else {
                testSearch.value.addAll(0, currentFeed);
            }
        }

        return testSearch;
    }
}
