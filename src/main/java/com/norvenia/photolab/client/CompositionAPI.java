/*
 * Declares a Retrofit HTTP interface for sign-in, feeds, docs, comments, users, search and
 * effects, together with the Gson-mapped models its calls return or send. Paged endpoints come in
 * pairs: one overload fetches the first page without a cursor, and the other adds an offset_id (or
 * a numeric offset for effects). Doc turns server steps back into CompositionStep lists and
 * text-sticker Bundles, and NewDoc builds steps and content from CompositionStep lists and sticker
 * Bundles in the reverse direction. Both directions keep the first template step's content in the
 * top-level content, and they read and write the same Bundle keys for text properties. Several
 * getters cache their first answer in a field (print names, comment text, hasText, activity type),
 * so later edits to the source fields are not reflected.
 */
package com.norvenia.photolab.client;

import com.norvenia.photolab.fragments.FeedFragment;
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
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import android.content.Context;
import android.os.Bundle;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import java.util.Arrays;
import java.util.Date;
import android.net.Uri;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import android.graphics.RectF;
import com.norvenia.photolab.models.Fixed;
import java.util.concurrent.atomic.AtomicInteger;
import android.os.Parcel;
import android.os.Parcelable;

public interface CompositionAPI {

    /**
     * Short log tag built from the interface class once, when the interface is initialised.
     */
    String TAG = Utils.getShortTag(CompositionAPI.class);

    @FormUrlEncoded
    @POST("auth")
    Call<CompositionAPI.AuthResult> auth(@Field("provider") String provider, @Field("provider_token") String token, @Field("vuid") String vuid);

    @GET("me")
    Call<CompositionAPI.UserResult> me();

    @FormUrlEncoded
    @POST("me/push_token")
    Call<Void> updatePushToken(@Field("push_token") String token);

    /**
     * The overload without offset_id loads the first page, and the overload with it loads a later
     * page; the mode enum is sent as a query value through Retrofit's string conversion.
     */
    @GET("me/feed")
    Call<List<CompositionAPI.Doc>> meFeed(@Query("mode") FeedFragment.FeedMode mode);

    @GET("me/feed")
    Call<List<CompositionAPI.Doc>> meFeed(@Query("mode") FeedFragment.FeedMode mode, @Query("offset_id") long offsetId);

    @GET("user/{id}/feed")
    Call<List<CompositionAPI.Doc>> userFeed(@Path("id") int userId, @Query("mode") FeedFragment.FeedMode mode);

    @GET("user/{id}/feed")
    Call<List<CompositionAPI.Doc>> userFeed(@Path("id") int userId, @Query("mode") FeedFragment.FeedMode mode, @Query("offset_id") long offsetId);

    @GET("feed")
    Call<CompositionAPI.DefaultFeed> defaultFeed();

    @GET("feed/trending")
    Call<List<CompositionAPI.Doc>> trendingFeed();

    @GET("feed/trending")
    Call<List<CompositionAPI.Doc>> trendingFeed(@Query("offset_id") long offsetId);

    @GET("feed/best")
    Call<List<CompositionAPI.Doc>> bestFeed();

    @GET("feed/best")
    Call<List<CompositionAPI.Doc>> bestFeed(@Query("offset_id") long offsetId);

    @GET("feed/recent")
    Call<List<CompositionAPI.Doc>> recentFeed();

    @GET("feed/recent")
    Call<List<CompositionAPI.Doc>> recentFeed(@Query("offset_id") long offsetId);

    @GET("feed/teaser")
    Call<List<CompositionAPI.Doc>> teaserFeed();

    @GET("feed/children/{id}")
    Call<CompositionAPI.ChildResult> childrenFeed(@Path("id") int docId);

    @GET("feed/children/{id}")
    Call<CompositionAPI.ChildResult> childrenFeed(@Path("id") int docId, @Query("offset_id") long offsetId);

    @GET("me/collection")
    Call<List<CompositionAPI.Doc>> meCollection();

    @GET("me/collection")
    Call<List<CompositionAPI.Doc>> meCollection(@Query("offset_id") long offsetId);

    @GET("me/effects")
    Call<List<Effect>> meEffects();

    /**
     * Effect lists page by a numeric offset, unlike the doc and user lists, which page by an
     * offset_id cursor.
     */
    @GET("me/effects")
    Call<List<Effect>> meEffects(@Query("offset") int offset);

    @GET("me/activities")
    Call<List<CompositionAPI.UserActivity>> meActivities();

    @GET("me/activities")
    Call<List<CompositionAPI.UserActivity>> meActivities(@Query("offset_id") long offsetId);

    @GET
    Call<List<CompositionAPI.Doc>> tabFeed(@Url String url);

    @GET
    Call<List<CompositionAPI.Doc>> tabFeed(@Url String url, @Query("offset_id") long afterId);

    @GET("search")
    Call<List<CompositionAPI.Doc>> search(@Query("q") String term);

    @GET("search")
    Call<List<CompositionAPI.Doc>> search(@Query("offset_id") long offsetId, @Query("q") String term);

    @GET("search/trending")
    Call<List<CompositionAPI.Tag>> searchTrending();

    @GET("search/best")
    Call<List<CompositionAPI.Tag>> searchBest();

    @GET("search/hints")
    Call<List<CompositionAPI.Tag>> searchHints(@Query("q") String term);

    /**
     * The absolute address in the annotation overrides the Retrofit base URL, so this batch lookup
     * goes to that host whatever base the service was built with; ids carries all requested ids in
     * one string.
     */
    @GET("https://backend.example/api/v1/search/batch")
    Call<List<CompositionAPI.Doc>> batchDocForceProd(@Query("ids") String ids);

    @GET("doc/{id}")
    Call<CompositionAPI.Doc> fetchDoc(@Path("id") long docId);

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
    Call<CompositionAPI.Doc> createDoc(@Field("data") String data);

    /**
     * Unlike createDoc, this sends the vuid along with the data, so a doc can be created without a
     * prior auth call.
     */
    @FormUrlEncoded
    @POST("authndoc")
    Call<CompositionAPI.Doc> createDocAnonymously(@Field("data") String data, @Field("vuid") String vuid);

    /**
     * The new description travels in the data field of a PUT on the doc itself.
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

    /**
     * This takes an int id, while follow, unfollow and abuseUser take a long; in every case the id
     * goes into the path.
     */
    @GET("user/{id}")
    Call<CompositionAPI.UserResult> user(@Path("id") int userId);

    @POST("user/{userId}/follow")
    Call<Void> follow(@Path("userId") long userId);

    @POST("user/{userId}/unfollow")
    Call<Void> unfollow(@Path("userId") long userId);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int userId);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int userId, @Query("offset") int offset);

    @GET("me/friends")
    Call<List<CompositionAPI.User>> meFriends();

    @GET("me/followers")
    Call<List<CompositionAPI.User>> meFollowers();

    @GET("me/following")
    Call<List<CompositionAPI.User>> meFollowing();

    @GET("me/followers")
    Call<List<CompositionAPI.User>> meFollowers(@Query("offset_id") long offsetId);

    @GET("me/following")
    Call<List<CompositionAPI.User>> meFollowing(@Query("offset_id") long offsetId);

    @GET("user/{id}/followers")
    Call<List<CompositionAPI.User>> followers(@Path("id") int userId);

    @GET("user/{id}/followers")
    Call<List<CompositionAPI.User>> followers(@Path("id") int userId, @Query("offset_id") long offsetId);

    @GET("user/{id}/following")
    Call<List<CompositionAPI.User>> following(@Path("id") int userId);

    @GET("user/{id}/following")
    Call<List<CompositionAPI.User>> following(@Path("id") int userId, @Query("offset_id") long offsetId);

    /**
     * The answer is a CommentFeed, whose getCount adds the owner comment to the listed ones.
     */
    @GET("doc/{docId}/comments")
    Call<CompositionAPI.CommentFeed> comments(@Path("docId") long docId);

    @GET("doc/{docId}/comments")
    Call<CompositionAPI.CommentFeed> comments(@Path("docId") long docId, @Query("offset_id") long offsetId);

    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long docId, @Field("text") String text);

    /**
     * Adds parent_id so the comment is posted as a reply to that comment; the two-field overload
     * omits it.
     */
    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long docId, @Field("text") String text, @Field("parent_id") int defaultParentId);

    @GET("doc/{docId}/comment/{commentId}")
    Call<CompositionAPI.Comment> getComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @DELETE("doc/{docId}/comment/{commentId}")
    Call<Void> deleteComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @POST("doc/{docId}/comment/{commentId}/abuse")
    Call<Void> abuseComment(@Path("docId") long docId, @Path("commentId") int commentId);

    /**
     * The crop goes as a string and flip and rotation as integers in the form body, and the
     * matches come back as a doc list.
     */
    @FormUrlEncoded
    @POST("search/similar")
    Call<List<CompositionAPI.Doc>> searchSimilar(@Field("content_url") String content_url,
                                                 @Field("crop") String crop,
                                                 @Field("flip") int flip,
                                                 @Field("rotate") int rotate);

    @GET("template/{id}/feed")
    Call<List<CompositionAPI.Doc>> templateFeed(@Path("id") long id);

    @GET("template/{id}/feed")
    Call<List<CompositionAPI.Doc>> templateFeed(@Path("id") long id, @Query("offset_id") long offsetId);

    @GET("community-effects")
    Call<List<Effect>> communityEffects();

    @GET("community-effects")
    Call<List<Effect>> communityEffects(@Query("offset") int offset);

    /**
     * Same path as communityEffects, but filtered by the ids query, which here is fed a single
     * effect id string.
     */
    @GET("community-effects")
    Call<List<Effect>> communityEffect(@Query("ids") String effectId);

    /**
     * Answer that carries docs under "compositions"; NewPhotoChooserActivity copies server data
     * from it when it holds exactly one.
     */
    public static class DocumentResponse {
        public List<CompositionAPI.Doc> compositions;
    }

    /**
     * Per-viewer flags embedded in Doc, User and Comment; Doc and User read them through
     * null-checking helpers, so a missing Me reads as all false there.
     */
    public static class Me {
        public boolean liked, bookmarked, isOwner, isFollowed, isFollowing;
    }

    public static class DescriptionHolder {

        public String description;

        public DescriptionHolder(String description) {
            this.description = description;
        }
    }

    public static class CommentFeed {

        public List<CompositionAPI.Comment> comments;

        public CompositionAPI.Comment commentOwner;

        /**
         * Counts the owner comment plus the listed comments: a present commentOwner with three
         * comments gives 4, and a null or empty list adds 0.
         */
        public int getCount() {
            return (commentOwner != null ? 1 : 0)
                    + (!Utils.isCollectionEmpty(comments) ? comments.size() : 0);
        }

    }

    /**
     * Gson model of a user; the two print names are built lazily from firstName, lastName and name
     * and then cached in their fields.
     */
    public static class User {

        public int uid;

        public String firstName;

        public String lastName;

        public String longPrintName;

        public String shortPrintName;

        /**
         * Builds and caches the short form: name when firstName is empty, firstName alone when
         * lastName is empty, otherwise firstName plus the initial of lastName and a dot, so "A"
         * and "Bc" give "A B.". The cache is never cleared, so later name changes are not seen.
         */
        public String getShortPrintName() {
            if (this.shortPrintName == null) {
                this.shortPrintName = Utils.isTextEmpty(firstName)
                        ? this.name
                        : Utils.isTextEmpty(lastName) ? this.firstName : this.firstName + " " + this.lastName.substring(0, 1) + ".";
            }
            return shortPrintName;
        }

        /**
         * Uses the same fallback order as getShortPrintName but keeps the full last name, so "A"
         * and "Bc" give "A Bc"; the result is cached after the first call.
         */
        public String getLongPrintName() {
            if (this.longPrintName == null) {
                this.longPrintName = Utils.isTextEmpty(firstName)
                        ? this.name
                        : Utils.isTextEmpty(lastName) ? this.firstName : this.firstName + " " + this.lastName;
            }
            return longPrintName;
        }

        public String name;

        public String profilePicture;

        public boolean communityEffects;

        public int likes;

        public int following;

        public int followers;

        public boolean isNew;

        /**
         * Picks one account in fixed priority: FB if it has an id or a username, else IG if it has
         * a username, else Google if it has an id. It returns a fresh copy tagged with that Type,
         * or null when none qualifies.
         */
        public CompositionAPI.SocialItem getValidSocialItem() {
            if (social != null && social.fb != null
                    && (!Utils.isTextEmpty(this.social.fb.id) || !Utils.isTextEmpty(this.social.fb.username))) {
                return new CompositionAPI.SocialItem(this.social.fb, CompositionAPI.SocialItem.Type.FB);
            } else if (social != null && social.ig != null && !Utils.isTextEmpty(this.social.ig.username)) {
                return new CompositionAPI.SocialItem(this.social.ig, CompositionAPI.SocialItem.Type.IG);
            } else if (social != null && social.gl != null && !Utils.isTextEmpty(this.social.gl.id)) {
                return new CompositionAPI.SocialItem(this.social.gl, CompositionAPI.SocialItem.Type.GOOGLE);
            } else {
                return null;
            }
        }

        /**
         * A uid of zero or below counts as no real user; Doc.isUserValid, Doc.getAnalyticName and
         * Comment.getTextWithAuthorName depend on this test.
         */
        public boolean isValid() {
            return this.uid > 0;
        }

        public CompositionAPI.Me me;

        public CompositionAPI.Social social;

        public String shareUrl;

        public boolean isMeOwner() {
            return this.me != null && this.me.isOwner;
        }

        public boolean isMeFollowed() {
            return this.me != null && this.me.isFollowed;
        }

        public boolean isMeFollowing() {
            return this.me != null && this.me.isFollowing;
        }

    }

    /**
     * One entry of a doc's history, read by type: template steps use id and intermediate content,
     * and text steps use properties.
     */
    public static class Step {
        //template only
        public long id;
        //text only
        public CompositionAPI.Properties properties;
        public CompositionAPI.Step.Type type;

        /**
         * Per-step content; NewDoc.addTemplateSteps leaves it unset for the step whose content
         * fills the top-level content and for later steps with a single content.
         */
        @SerializedName("intermediate_content")
        public CompositionAPI.Content[] intermediateContent;

        @Override
        public String toString() {
            return toStringBuilder(new StringBuilder()).toString();
        }

        /**
         * Appends into a builder the caller supplies, so Properties can write into the same
         * buffer; super.toString() contributes the class name and identity hash. Doc.getTextModels
         * logs this text when a step fails to convert.
         */
        public StringBuilder toStringBuilder(StringBuilder sb) {
            sb.append(super.toString());
            sb.append('{');
            sb.append("id=");
            sb.append(id);
            sb.append(", type=");
            sb.append(type == null ? null : type.toString());
            sb.append(", properties=");
            if (properties != null) {
                properties.toStringBuilder(sb);
            } else {
                sb.append(properties);
            }
            sb.append('}');
            return sb;
        }

        /**
         * Gson maps enum constants by name unless they are annotated, so these lower-case names
         * are the exact JSON values read and written.
         */
        public enum Type {template, text}
    }

    public static class Social {
        public CompositionAPI.SocialItem fb;
        public CompositionAPI.SocialItem ig;
        public CompositionAPI.SocialItem gl;
    }

    public static class UserResult {
        public int sumLikes;
        public int sumDocs;
        public int newLikes;
        public int newFollowers;
        public CompositionAPI.User user;
        public ArrayList<CompositionAPI.Doc> feed;

    }

    /**
     * Text-sticker properties in server form: the rectangle as a float array, the angle in
     * radians, the color as a string and the font as a resolved typeface name.
     */
    public static class Properties {
        public float[] rectangle;
        public double angle;
        public String color;
        @SerializedName("style_id")
        public int styleId;
        public String text;
        public String font;
        public String fixed;

        /**
         * Converts the properties into the Bundle layout the sticker code reads: fixed display
         * defaults (visible, priority 0, focus border on, aspect ratio -1) plus the stored values.
         * The radian angle becomes degrees, so π/2 gives a rotation of 90. The keys must stay in
         * step with NewDoc.addTextSteps, which reads the same keys back.
         */
        public Bundle getBundle(Context context) {
            Bundle params = new Bundle();
            params.putParcelable("state", StickerState.Visible);
            params.putInt("priority", 0);
            params.putLong("last_action_time", 0);
            params.putBoolean("has_focus_border", true);
            params.putParcelable(StickerKind.EXTRA, StickerKind.Text);
            // The float array is turned into a rectangle and passed through Utils.validateRect
            // before it is stored.
            params.putParcelable("rectangle", Utils.validateRect(Utils.floatArrayToRect(rectangle)));
            params.putFloat("aspect_ratio", -1.0F);
            params.putFloat("rotation", (float) Math.toDegrees(angle));
            params.putInt("text_color", Utils.parseColorSafe(color));
            params.putString("assets_typeface_id", AssetTypefaceManager.resolveTypefaceName(context, font));
            TextStyle style = TextStyle.getTextStyleById(styleId);
            params.putParcelable("text_style", style);
            params.putString("text", text);
            // Turns the fixed string into an int mask; addTextSteps does the opposite with
            // ApiHelper.getFixedPropsString.
            params.putInt("fixed_mask", ApiHelper.getFixedMask(fixed));
            return params;
        }

        @Override
        public String toString() {
            return toStringBuilder(new StringBuilder()).toString();
        }

        public StringBuilder toStringBuilder(StringBuilder sb) {
            sb.append(super.toString());
            sb.append('{');
            sb.append("rectangle=");
            sb.append(Arrays.toString(rectangle));
            sb.append(", angle=");
            sb.append(angle);
            sb.append(", color=");
            sb.append(color);
            sb.append(", styleId=");
            sb.append(styleId);
            sb.append(", text=");
            sb.append(text);
            sb.append(", font=");
            sb.append(font);
            sb.append(", fixed=");
            sb.append(fixed);
            sb.append('}');
            return sb;
        }
    }

    public static class Comment {

        public long docId;

        public int id;

        public CompositionAPI.Me me;

        public CompositionAPI.Comment parent;

        public String text;

        public Date createdAt;

        public CompositionAPI.User user;

        /**
         * Prefixes the author's short print name only when the user is valid, so text "nice"
         * becomes "A B. nice"; otherwise the plain text is used. The answer is cached in
         * textWithAuthorName, so a later change to text or user is not seen.
         */
        public String getTextWithAuthorName() {
            if (textWithAuthorName == null) {
                textWithAuthorName = (user != null && user.isValid())
                        ? user.getShortPrintName() + " " + text
                        : text;
            }
            return textWithAuthorName;
        }

        public String textWithAuthorName;
    }

    /**
     * Gson model of a published composition that also carries client-side template models and the
     * feature flags exposed through TemplateIcons.
     */
    public static class Doc implements TemplateIcons {

        public boolean markDeleted;

        public String description;

        public Date createdAt;

        public boolean isPro;

        public boolean isUn;

        // cached result of hasText()
        private Boolean hasText;

        public String childrenUrl;

        public long id;

        public long parentId;

        public CompositionAPI.Content[] content;

        public CompositionAPI.Content contentPreview;

        public String resultUrl;

        public CompositionAPI.Size resultSize;

        public String shareUrl;

        public long originalId;

        public int likes;

        public int amountChildren;

        public int amountComments;

        public CompositionAPI.Me me;

        public CompositionAPI.User user;

        public List<CompositionAPI.Step> steps;

        /**
         * Client-side steps set through setTemplateModels; getMaxPhotosChoose and getIws count
         * these and never look at the server steps list.
         */
        private List<CompositionStep> templateModels;

        public boolean faceDetection;
        public boolean figureDetection;
        public boolean clothesDetection;
        public boolean animalDetection;
        public boolean catDetection;
        public boolean dogDetection;
        public boolean hasSound;
        public boolean isSkyChanger;
        public boolean backgroundReplacement;
        public boolean animated;
        public int resultType;
        /**
         * Starts at the largest int so the first joinTemplate call takes that template's version.
         */
        public int lowestVersion = Integer.MAX_VALUE;

        public boolean embeddedWatermark;
        public final String tutorial = null;

        // merges the flags of a used template into this doc
        public void joinTemplate(TemplateModel model) {
            this.faceDetection |= model.faceDetection;
            this.figureDetection |= model.figureDetection;
            this.clothesDetection |= model.clothesDetection;
            this.animalDetection |= model.animalDetection;
            this.catDetection |= model.catDetection;
            this.dogDetection |= model.dogDetection;
            this.hasSound |= model.hasSound;
            this.isSkyChanger |= model.isSkyChanger;
            this.backgroundReplacement |= model.backgroundReplacement;
            this.animated |= model.animated;
            this.isPro |= model.isPro;
            this.isUn |= model.un;
            // resultType keeps the highest value seen and lowestVersion the lowest, so joining
            // templates of version 5 and then 3 leaves 3.
            this.resultType = Math.max(this.resultType, model.resultType);
            this.lowestVersion = Math.min(this.lowestVersion, model.version);
        }

        public String resultVideoUrl;

        public String resultPreviewVideoUrl;

        public boolean isMeLiked() {
            return this.me != null && this.me.liked;
        }

        public boolean isMeOwner() {
            // Ownership also needs a valid user (uid > 0), so an owner flag on a doc without a
            // real user reads as false.
            return this.me != null && this.me.isOwner && this.isUserValid();
        }

        public boolean isMeBookmarked() {
            return this.me != null && this.me.bookmarked;
        }

        public void setMeLiked(boolean liked) {
            // Does nothing when the doc has no Me object, so the like state is only kept for docs
            // that came with one.
            if (this.me != null) this.me.liked = liked;
        }

        @Override
        public boolean hasFaceDetection() {
            return this.faceDetection;
        }

        @Override
        public boolean hasFigureDetection() {
            return this.figureDetection;
        }

        @Override
        public boolean hasClothesDetection() {
            return this.clothesDetection;
        }

        @Override
        public boolean hasAnimalDetection() {
            return this.animalDetection;
        }

        @Override
        public boolean hasCatDetection() {
            return this.catDetection;
        }

        @Override
        public boolean hasDogDetection() {
            return this.dogDetection;
        }

        @Override
        public boolean hasSound() {
            return this.hasSound;
        }

        @Override
        public boolean isSkyChanger() {
            return this.isSkyChanger;
        }

        public boolean hasSteps() {
            return !Utils.isCollectionEmpty(this.steps);
        }

        /**
         * Returns false before consulting the cache when there are no steps; otherwise it scans
         * once for a text step and stores the answer, which later calls return even if steps
         * change.
         */
        public boolean hasText() {
            if (!hasSteps()) {
                return false;
            }
            if (hasText != null) {
                return hasText;
            }
            for (CompositionAPI.Step step : this.steps) {
                if (step.type == CompositionAPI.Step.Type.text) {
                    return hasText = true;
                }
            }
            return hasText = false;
        }

        public boolean hasTemplateModels() {
            return !Utils.isCollectionEmpty(this.templateModels);
        }

        public void setTemplateModels(List<CompositionStep> templateModels) {
            this.templateModels = templateModels;
        }

        public List<CompositionStep> getTemplateModels() {
            return this.templateModels;
        }

        /**
         * Counts the contents of all template models that are neither fixed nor the result
         * placeholder, with a floor of 1. For example, steps with contents [fixed, A, B] and
         * [result, C] give 3, and no template models give 1.
         */
        public int getMaxPhotosChoose() {
            if (Utils.isCollectionEmpty(this.templateModels)) {
                return 1;
            }

            int photosCount = 0;

            for (CompositionStep step : this.templateModels) {
                if (step == null || Utils.isCollectionEmpty(step.contents)) {
                    continue;
                }
                for (CropNRotateModel model : step.contents) {
                    if (!model.isFixed() && !model.isResult()) {
                        photosCount++;
                    }
                }
            }
            return Math.max(1, photosCount);
        }

        /**
         * Returns one entry for each content that getMaxPhotosChoose counts, in the same order:
         * step.iws at the content's index, or "web" when iws has no such index. With contents
         * [fixed, A] and an iws of length 1, A sits at index 1 and gets "web".
         */
        public String[] getIws() {
            if (Utils.isCollectionEmpty(this.templateModels)) {
                return new String[0];
            }

            ArrayList<String> iws = new ArrayList<>();
            for (CompositionStep step : this.templateModels) {
                if (step == null || Utils.isCollectionEmpty(step.contents)) {
                    continue;
                }
                for (int j = 0; j < step.contents.size(); j++) {
                    CropNRotateModel model = step.contents.get(j);
                    if (!model.isFixed() && !model.isResult()) {
                        iws.add(Utils.isValidIndex(step.iws, j) ? step.iws[j] : "web");
                    }
                }
            }

            return Utils.isCollectionEmpty(iws) ? new String[0] : iws.toArray(new String[iws.size()]);
        }

        /**
         * Rebuilds a CompositionStep for one server step: a template step maps each content to a
         * CropNRotateModel, while a text step leaves contents null and yields an empty list.
         */
        public CompositionStep getCompositionStep(CompositionAPI.Step step, TemplateModel templateModel) {
            CompositionAPI.Content[] contents = null;
            if (step.type == CompositionAPI.Step.Type.template) {
                // the first step without own content uses the doc's content
                if (Utils.isCollectionEmpty(step.intermediateContent)
                        && !Utils.isCollectionEmpty(this.steps)
                        && step == this.steps.get(0)) {
                    contents = this.content;
                } else {
                    contents = step.intermediateContent;
                }

            }

            // Sized to the content count when there is one; stays empty for text steps and for
            // steps without content.
            ArrayList<CropNRotateModel> list = new ArrayList<>(contents != null ? contents.length : 0);
            if (!Utils.isCollectionEmpty(contents)) {
                for (CompositionAPI.Content content : contents) {

                    CropNRotateBase cropNRotate = new CropNRotateBase();
                    cropNRotate.cropRect = Utils.floatArrayToRect(content.crop);
                    // A flip or rotation missing from the JSON defaults to 0.
                    cropNRotate.flip = content.flip != null ? content.flip : 0;
                    cropNRotate.rotateDegrees = content.rotation != null ? content.rotation : 0;

                    // A content whose original URL gives an empty uri becomes the shared
                    // RESULT_STUB_MODEL; otherwise the same uri fills both ends of the
                    // ImageUriPair.
                    Uri uri = Utils.parseUri(content.originalUrl);
                    CropNRotateModel model = !Utils.isUriEmpty(uri)
                            ? new CropNRotateModel(new ImageUriPair(uri, null, uri), cropNRotate, false,
                            content.fixed)
                            : CropNRotateModel.RESULT_STUB_MODEL;

                    list.add(model);
                }
            }
            return new CompositionStep(templateModel, list);
        }

        /**
         * Falls back to 1 when no size was sent; Size.getAspect also gives 1 for non-positive
         * dimensions.
         */
        public float getResultAspect() {
            return resultSize != null ? resultSize.getAspect() : 1f;
        }

        /**
         * Collects Bundles for text steps, but only on large devices or when there is no result
         * video; otherwise it returns an empty list. A step whose conversion throws is logged with
         * its toString and skipped, so the remaining steps still load.
         */
        public ArrayList<Bundle> getTextModels(Context context) {
            ArrayList<Bundle> textModels = new ArrayList<>();
            if (Utils.isLargeDevice() || Utils.isTextEmpty(resultVideoUrl)) {
                for (CompositionAPI.Step step : steps) {
                    if (step.type == CompositionAPI.Step.Type.text && step.properties != null) {
                        try {
                            textModels.add(step.properties.getBundle(context));
                        } catch (Throwable throwable) {
                            AnalyticsUtils.log(step.toString());
                            AnalyticsUtils.logException(throwable, context);
                        }
                    }
                }
            }
            return textModels;
        }

        /**
         * Copies counters, description and viewer flags from another Doc while keeping this
         * object. The viewer flags are copied only when this doc already has a Me, and the owner
         * flag also requires the other doc's user to be valid.
         */
        public void set(CompositionAPI.Doc other) {
            this.likes = other.likes;
            this.amountChildren = other.amountChildren;
            this.amountComments = other.amountComments;
            this.description = other.description;
            if (this.me != null) {
                this.me.liked = other.isMeLiked();
                this.me.isOwner = other.isMeOwner();
            }
        }

        public String getName() {
            Utils.checkAccess();
            return "Combos";
        }

        /**
         * For example, id 42 gives "42_anon"; getAnalyticName uses this form when the doc has no
         * valid user.
         */
        public static String createAnonAnalyticName(long id) {
            return Long.toString(id) + "_anon";
        }

        public String getAnalyticName() {
            if (isUserValid()) {
                return Long.toString(id);
            } else {
                return createAnonAnalyticName(id);
            }
        }

        public boolean isUserValid() {
            return this.user != null && this.user.isValid();
        }

        /**
         * Identity is the id alone, so two copies of one doc with different counters or flags are
         * equal. hashCode uses the same id, folding its high and low 32 bits together like
         * Long.hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CompositionAPI.Doc)) return false;

            CompositionAPI.Doc doc = (CompositionAPI.Doc) o;

            return id == doc.id;

        }

        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }

    }

    /**
     * Outgoing doc body built on the client; template and text steps are appended to steps in call
     * order, and the first template content becomes the top-level content.
     */
    public static class NewDoc {

        public String description;

        @SerializedName("result_url")
        public String resultUrl;

        @SerializedName("parent_id")
        public int parentId;

        public List<CompositionAPI.Content> content;

        public List<CompositionAPI.Step> steps;

        /**
         * Appends one template step per CompositionStep. One counter is shared by all steps, so
         * the fixed mask numbers the user photos across the whole composition rather than
         * restarting at each step.
         */
        public void addTemplateSteps(ArrayList<CompositionStep> model, Fixed fixedMask) {
            // An AtomicInteger serves as a mutable counter passed into Content.from, which
            // advances it only for contents that are neither result placeholders nor already
            // fixed.
            final AtomicInteger fixedCounter = new AtomicInteger(0);
            for (CompositionStep compositionStep : model) {
                if (this.steps == null) {
                    this.steps = new ArrayList<>();
                }
                CompositionAPI.Step step = new CompositionAPI.Step();
                step.type = CompositionAPI.Step.Type.template;
                step.id = compositionStep.id;
                ArrayList<CropNRotateModel> contents = compositionStep.contents;
                if (!Utils.isCollectionEmpty(contents)) {
                    CompositionAPI.Content[] array = new CompositionAPI.Content[contents.size()];
                    for (int index = 0; index < contents.size(); index++) {
                        CropNRotateModel model1 = contents.get(index);
                        array[index] = CompositionAPI.Content.from(model1, fixedMask, fixedCounter);
                    }
                    // the first step's content becomes the doc's content
                    if (Utils.isCollectionEmpty(this.content)) {
                        this.content = Arrays.asList(array);
                    } else if (array.length > 1) {
                        step.intermediateContent = array;
                    }
                }
                this.steps.add(step);
            }
        }

        /**
         * Turns text stickers from the "stickers" list in params into text steps appended after
         * any existing steps, and reports whether at least one was added. Stickers of other kinds
         * are ignored, and a missing or empty list returns false.
         */
        public boolean addTextSteps(Context context, Bundle params) {
            boolean hasTextSteps = false;
            ArrayList<Bundle> texts = params.getParcelableArrayList("stickers");
            if (Utils.isCollectionEmpty(texts)) {
                return hasTextSteps;
            }
            for (Bundle bundle : texts) {
                if (StickerKind.Text == bundle.getParcelable(StickerKind.EXTRA)) {
                    hasTextSteps = true;
                    CompositionAPI.Step step = new CompositionAPI.Step();
                    step.type = CompositionAPI.Step.Type.text;
                    CompositionAPI.Properties properties = new CompositionAPI.Properties();
                    // Formats the ARGB int as eight hex digits with alpha first, so opaque red
                    // 0xFFFF0000 gives "#FFFF0000".
                    String color = String.format("#%08X", bundle.getInt("text_color"));
                    properties.rectangle = Utils.rectToFloatArray((RectF) bundle.get("rectangle"));
                    // Stored in radians, so 90 degrees becomes about 1.5708; Properties.getBundle
                    // converts it back to degrees.
                    properties.angle = Math.toRadians(bundle.getFloat("rotation"));
                    properties.color = color;
                    properties.font = AssetTypefaceManager.resolveTypefaceName(context, bundle.getString("assets_typeface_id"));
                    properties.styleId = TextStyle.getId((TextStyle) bundle.get("text_style"));
                    properties.text = bundle.getString("text");
                    // A missing fixed_mask reads as 0 before it is turned into the server string.
                    properties.fixed = ApiHelper.getFixedPropsString(bundle.getInt("fixed_mask", 0));
                    step.properties = properties;
                    if (this.steps == null) {
                        this.steps = new ArrayList<>();
                    }
                    this.steps.add(step);
                }
            }
            return hasTextSteps;
        }

    }

    public static class UserActivity {

        public long id;

        public String type;

        public CompositionAPI.User user;

        public CompositionAPI.Doc doc;

        public CompositionAPI.Comment comment;

        public Date createdAt;

        public boolean isNew;

        private CompositionAPI.UserActivity.Type validatedType;

        /**
         * Resolves the raw type string once and caches the result. new_comment counts only when a
         * comment is attached, like and repost map directly, and anything else, including unlike
         * and a null string, becomes UNKNOWN.
         */
        public CompositionAPI.UserActivity.Type getType() {
            if (this.validatedType != null) {
                return this.validatedType;
            } else {
                if (CompositionAPI.UserActivity.Type.NEW_COMMENT.text.equals(type) && comment != null) {
                    return this.validatedType = CompositionAPI.UserActivity.Type.NEW_COMMENT;
                } else if (CompositionAPI.UserActivity.Type.LIKE.text.equals(type)) {
                    return this.validatedType = CompositionAPI.UserActivity.Type.LIKE;
                } else if (CompositionAPI.UserActivity.Type.REPOST.text.equals(type)) {
                    return this.validatedType = CompositionAPI.UserActivity.Type.REPOST;
                } else {
                    return this.validatedType = CompositionAPI.UserActivity.Type.UNKNOWN;
                }
            }
        }

        /**
         * True for the three types getType can resolve other than UNKNOWN, so a new_comment entry
         * with no comment is invalid.
         */
        public boolean isValidType() {
            CompositionAPI.UserActivity.Type type = this.getType();
            return type == CompositionAPI.UserActivity.Type.NEW_COMMENT || type == CompositionAPI.UserActivity.Type.LIKE
                    || type == CompositionAPI.UserActivity.Type.REPOST;
        }

        public enum Type {
            REPOST("repost"), LIKE("like"), UNLIKE("unlike"), NEW_COMMENT("new_comment"), UNKNOWN("");

            /**
             * Raw value that getType compares with the activity's type string.
             */
            final String text;

            Type(String text) {
                this.text = text;
            }

            /**
             * UNLIKE and UNKNOWN both report "unknown".
             */
            public final String getAnalyticsName() {
                if (this == NEW_COMMENT) {
                    return "likes_comment";
                } else if (this == LIKE) {
                    return "likes_like";
                } else if (this == REPOST) {
                    return "likes_repost";
                } else {
                    return "unknown";
                }
            }
        }
    }

    /**
     * One image slot of a step: server URLs and size, the crop as a float array, and boxed
     * transform values that stay null when they are absent.
     */
    public static class Content {

        public String originalUrl;
        public CompositionAPI.Size originalSize;
        public String url;
        public float[] crop;
        public Float aspect;
        public Integer flip;
        public Integer rotation;
        public boolean fixed;

        public float getOriginalAspect() {
            return originalSize != null ? originalSize.getAspect() : 1f;
        }

        /**
         * Converts a client model into outgoing content. A result model only gets fixed = true;
         * any other model copies its remote URL and transform, with the crop set only when one
         * exists. fixed is true when the model itself is fixed; otherwise the mask is checked at
         * the counter's current value, which then advances, so in [fixed, A, B] A checks index 0
         * and B checks index 1.
         */
        public static CompositionAPI.Content from(CropNRotateModel model, Fixed fixed, AtomicInteger counter) {
            boolean isResultModel = model.isResult();
            CompositionAPI.Content content = new Content();
            if (!isResultModel) {
                content.url = model.uriPair.remote.uri.toString();
                content.crop = (model.cropNRotate.hasCrop()) ? Utils.rectToFloatArray(model.cropNRotate.cropRect) : null;
                content.aspect = model.cropNRotate.aspect;
                content.flip = model.cropNRotate.flip;
                content.rotation = model.cropNRotate.rotateDegrees;
                content.fixed = model.isFixed()
                        || Fixed.isFixed(fixed, counter.getAndAdd(1));
            } else {
                content.fixed = true;
            }
            return content;
        }

    }

    public static class DefaultFeed {
        public List<CompositionAPI.Doc> feed;
        public String type;
    }

    /**
     * Parcelable social-account link; the type is final and is set only by the copy and Parcel
     * constructors, while the no-arg constructor leaves it null.
     */
    public static class SocialItem implements Parcelable {
        /**
         * Android unparcels this type through a public static field named CREATOR, which delegates
         * to the Parcel constructor.
         */
        public static final Parcelable.Creator<CompositionAPI.SocialItem> CREATOR = new CompositionAPI$SocialItem$1();
        public static final String EXTRA = "user_social_item";
        public String fullname;
        public String id;
        public String profileUrl;
        public String username;
        private final CompositionAPI.SocialItem.Type innerType;

        public CompositionAPI.SocialItem.Type getType()
        {
            return innerType;
        }

        public SocialItem()
        {
            innerType = null;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: the type ordinal first (-1 for
         * no type), then id, username, fullname and profileUrl. Changing only one side misreads
         * every field after the change.
         */
        protected SocialItem(Parcel parcel)
        {
            int typeOrdinal = parcel.readInt();
            // Maps the ordinal through Type's declaration order, so reordering the constants
            // changes which type a written ordinal reads back as.
            innerType = typeOrdinal == -1 ? null : CompositionAPI.SocialItem.Type.values()[typeOrdinal];
            id = parcel.readString();
            username = parcel.readString();
            fullname = parcel.readString();
            profileUrl = parcel.readString();
        }

        /**
         * Copies the four string fields from item and attaches type; User.getValidSocialItem
         * builds its result this way.
         */
        protected SocialItem(CompositionAPI.SocialItem item, CompositionAPI.SocialItem.Type type)
        {
            innerType = type;
            id = item.id;
            username = item.username;
            fullname = item.fullname;
            profileUrl = item.profileUrl;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i)
        {
            // -1 stands for a null type, since ordinals start at 0.
            parcel.writeInt(innerType != null ? innerType.ordinal() : -1);
            parcel.writeString(id);
            parcel.writeString(username);
            parcel.writeString(fullname);
            parcel.writeString(profileUrl);
        }

        public enum Type
        {
            FB, IG, GOOGLE
        }
    }

    public static class Size {
        public int height;
        public int width;

        private boolean isValid() {
            return width > 0 && height > 0;
        }

        /**
         * Width over height, so 1080 by 1920 gives 0.5625. When either side is zero or negative
         * the result is 1, which also avoids dividing by zero.
         */
        public float getAspect() {
            return isValid() ? (float) width / height : 1f;
        }
    }

    public static class Tag {
        public Date createdAt;
        public String term;
        public int amountResults;
    }

    public static class AuthResult {
        public CompositionAPI.User me;
        public String token;
    }

    public static class ChildResult {
        public ArrayList<CompositionAPI.Doc> feed;
        public CompositionAPI.Doc self;
        public CompositionAPI.User originalAuthor;
    }
}
