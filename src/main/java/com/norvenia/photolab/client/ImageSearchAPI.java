/*
 * Retrofit interface for an image search service. search sends tab, query text, count, content
 * filter and offset as query parameters and returns a page of items, and tags lists the tags for a
 * tab. The nested classes are Gson models; TestSearch.value has no SerializedName, so it maps to a
 * JSON field named "value".
 */
package com.norvenia.photolab.client;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ImageSearchAPI {
    String TAG = Utils.getShortTag(ImageSearchAPI.class);

    /**
     * Retrofit leaves null arguments out of the URL, so count, offset or imageContent can be
     * passed as null to omit them.
     */
    @GET("images/search")
    Call<TestSearch> search(@Query("tab") String gender,
                            @Query("q") String query,
                            @Query("count") Long count,
                            @Query("imageContent") String imageContent,
                            @Query("offset") Long offset);

    @GET("tags")
    Call<List<Tag>> tags(@Query("tab") String tab);

    class Tag {

        @SerializedName("tag")
        public String tag;
    }

    class TestSearch {
        public ArrayList<TestSearchItem> value;

        @SerializedName("nextOffset")
        public int nextOffset;
    }

    class TestSearchItem {

        @SerializedName("thumbnailUrl")
        public String thumbnailUrl;

        @SerializedName("contentUrl")
        public String contentUrl;

        @SerializedName("accentColor")
        public String accentColor;

    }
}
