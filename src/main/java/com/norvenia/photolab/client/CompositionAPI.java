package com.norvenia.photolab.client;

import com.norvenia.photolab.fragments.FeedFragment$FeedMode;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit service for the composition backend. Overloads that differ only by an offset_id or
 * offset argument call the same path and add that query parameter. The shorter overload sends no
 * such parameter.
 */
public interface CompositionAPI {

    String TAG = Utils.getShortTag(CompositionAPI.class);

    /**
     * Form-encoded POST. The same vuid field is also sent by createDocAnonymously.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<CompositionAPI$AuthResult> auth(@Field("provider") String provider, @Field("provider_token") String token, @Field("vuid") String vuid);

    @GET("me")
    Call<CompositionAPI$UserResult> me();

    @FormUrlEncoded
    @POST("me/push_token")
    Call<Void> updatePushToken(@Field("push_token") String token);

    /**
     * mode is sent as the value's string form, because Retrofit converts non-String query values
     * with toString by default.
     */
    @GET("me/feed")
    Call<List<CompositionAPI$Doc>> meFeed(@Query("mode") FeedFragment$FeedMode mode);

    @GET("me/feed")
    Call<List<CompositionAPI$Doc>> meFeed(@Query("mode") FeedFragment$FeedMode mode, @Query("offset_id") long offsetId);

    @GET("user/{id}/feed")
    Call<List<CompositionAPI$Doc>> userFeed(@Path("id") int userId, @Query("mode") FeedFragment$FeedMode mode);

    @GET("user/{id}/feed")
    Call<List<CompositionAPI$Doc>> userFeed(@Path("id") int userId, @Query("mode") FeedFragment$FeedMode mode, @Query("offset_id") long offsetId);

    @GET("feed")
    Call<CompositionAPI$DefaultFeed> defaultFeed();

    @GET("feed/trending")
    Call<List<CompositionAPI$Doc>> trendingFeed();

    @GET("feed/trending")
    Call<List<CompositionAPI$Doc>> trendingFeed(@Query("offset_id") long offsetId);

    @GET("feed/best")
    Call<List<CompositionAPI$Doc>> bestFeed();

    @GET("feed/best")
    Call<List<CompositionAPI$Doc>> bestFeed(@Query("offset_id") long offsetId);

    @GET("feed/recent")
    Call<List<CompositionAPI$Doc>> recentFeed();

    @GET("feed/recent")
    Call<List<CompositionAPI$Doc>> recentFeed(@Query("offset_id") long offsetId);

    @GET("feed/teaser")
    Call<List<CompositionAPI$Doc>> teaserFeed();

    @GET("feed/children/{id}")
    Call<CompositionAPI$ChildResult> childrenFeed(@Path("id") int docId);

    @GET("feed/children/{id}")
    Call<CompositionAPI$ChildResult> childrenFeed(@Path("id") int docId, @Query("offset_id") long offsetId);

    @GET("me/collection")
    Call<List<CompositionAPI$Doc>> meCollection();

    @GET("me/collection")
    Call<List<CompositionAPI$Doc>> meCollection(@Query("offset_id") long offsetId);

    @GET("me/effects")
    Call<List<Effect>> meEffects();

    /**
     * Effect lists page by a numeric offset. Doc, user and activity lists use offset_id instead.
     */
    @GET("me/effects")
    Call<List<Effect>> meEffects(@Query("offset") int offset);

    @GET("me/activities")
    Call<List<CompositionAPI$UserActivity>> meActivities();

    @GET("me/activities")
    Call<List<CompositionAPI$UserActivity>> meActivities(@Query("offset_id") long offsetId);

    @GET
    Call<List<CompositionAPI$Doc>> tabFeed(@Url String url);

    /**
     * afterId goes out under the offset_id query name.
     */
    @GET
    Call<List<CompositionAPI$Doc>> tabFeed(@Url String url, @Query("offset_id") long afterId);

    @GET("search")
    Call<List<CompositionAPI$Doc>> search(@Query("q") String term);

    @GET("search")
    Call<List<CompositionAPI$Doc>> search(@Query("offset_id") long offsetId, @Query("q") String term);

    @GET("search/trending")
    Call<List<CompositionAPI$Tag>> searchTrending();

    @GET("search/best")
    Call<List<CompositionAPI$Tag>> searchBest();

    @GET("search/hints")
    Call<List<CompositionAPI$Tag>> searchHints(@Query("q") String term);

    @GET("https://backend.example/api/v1/search/batch")
    Call<List<CompositionAPI$Doc>> batchDocForceProd(@Query("ids") String ids);

    @GET("doc/{id}")
    Call<CompositionAPI$Doc> fetchDoc(@Path("id") long docId);

    @POST("doc/{id}/like")
    Call<Void> like(@Path("id") long docId);

    @POST("doc/{id}/unlike")
    Call<Void> unlike(@Path("id") long docId);

    @POST("doc/{id}/bookmark")
    Call<Void> bookmark(@Path("id") long docId);

    @POST("doc/{id}/unbookmark")
    Call<Void> unbookmark(@Path("id") long docId);

    @FormUrlEncoded
    @POST("doc")
    Call<CompositionAPI$Doc> createDoc(@Field("data") String data);

    /**
     * Same data payload as createDoc, plus the vuid also used by auth.
     */
    @FormUrlEncoded
    @POST("authndoc")
    Call<CompositionAPI$Doc> createDocAnonymously(@Field("data") String data, @Field("vuid") String vuid);

    /**
     * The description travels in the data field, the same field name createDoc uses for its
     * payload.
     */
    @FormUrlEncoded
    @PUT("doc/{id}")
    Call<Void> setDescription(@Path("id") long docId, @Field("data") String description);

    @DELETE("doc/{id}")
    Call<Void> deleteDoc(@Path("id") long docId);

    @FormUrlEncoded
    @POST("doc/{id}/abuse")
    Call<Void> abuseDoc(@Path("id") long docId, @Field("text") String text);

    @FormUrlEncoded
    @POST("user/{userId}/abuse")
    Call<Void> abuseUser(@Path("userId") long userId, @Field("text") String text);

    @GET("user/{id}")
    Call<CompositionAPI$UserResult> user(@Path("id") int userId);

    @POST("user/{userId}/follow")
    Call<Void> follow(@Path("userId") long userId);

    @POST("user/{userId}/unfollow")
    Call<Void> unfollow(@Path("userId") long userId);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int userId);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int userId, @Query("offset") int offset);

    @GET("me/friends")
    Call<List<CompositionAPI$User>> meFriends();

    @GET("me/followers")
    Call<List<CompositionAPI$User>> meFollowers();

    @GET("me/following")
    Call<List<CompositionAPI$User>> meFollowing();

    @GET("me/followers")
    Call<List<CompositionAPI$User>> meFollowers(@Query("offset_id") long offsetId);

    @GET("me/following")
    Call<List<CompositionAPI$User>> meFollowing(@Query("offset_id") long offsetId);

    @GET("user/{id}/followers")
    Call<List<CompositionAPI$User>> followers(@Path("id") int userId);

    @GET("user/{id}/followers")
    Call<List<CompositionAPI$User>> followers(@Path("id") int userId, @Query("offset_id") long offsetId);

    @GET("user/{id}/following")
    Call<List<CompositionAPI$User>> following(@Path("id") int userId);

    @GET("user/{id}/following")
    Call<List<CompositionAPI$User>> following(@Path("id") int userId, @Query("offset_id") long offsetId);

    @GET("doc/{docId}/comments")
    Call<CompositionAPI$CommentFeed> comments(@Path("docId") long docId);

    @GET("doc/{docId}/comments")
    Call<CompositionAPI$CommentFeed> comments(@Path("docId") long docId, @Query("offset_id") long offsetId);

    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long docId, @Field("text") String text);

    /**
     * The two-argument overload sends no parent_id at all.
     */
    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long docId, @Field("text") String text, @Field("parent_id") int defaultParentId);

    /**
     * Comment ids are int while doc ids are long.
     */
    @GET("doc/{docId}/comment/{commentId}")
    Call<CompositionAPI$Comment> getComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @DELETE("doc/{docId}/comment/{commentId}")
    Call<Void> deleteComment(@Path("docId") long docId, @Path("commentId") int commentId);

    /**
     * No body is sent, unlike abuseDoc and abuseUser, which both send a text field.
     */
    @POST("doc/{docId}/comment/{commentId}/abuse")
    Call<Void> abuseComment(@Path("docId") long docId, @Path("commentId") int commentId);

    /**
     * crop is sent as a string, while flip and rotate are sent as ints.
     */
    @FormUrlEncoded
    @POST("search/similar")
    Call<List<CompositionAPI$Doc>> searchSimilar(@Field("content_url") String content_url,
                                                 @Field("crop") String crop,
                                                 @Field("flip") int flip,
                                                 @Field("rotate") int rotate);

    @GET("template/{id}/feed")
    Call<List<CompositionAPI$Doc>> templateFeed(@Path("id") long id);

    @GET("template/{id}/feed")
    Call<List<CompositionAPI$Doc>> templateFeed(@Path("id") long id, @Query("offset_id") long offsetId);

    @GET("community-effects")
    Call<List<Effect>> communityEffects();

    @GET("community-effects")
    Call<List<Effect>> communityEffects(@Query("offset") int offset);

    /**
     * Reuses the paged community-effects endpoint, passing a single id through its ids parameter.
     */
    @GET("community-effects")
    Call<List<Effect>> communityEffect(@Query("ids") String effectId);
}
