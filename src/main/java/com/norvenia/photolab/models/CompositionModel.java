/*
 * Holds one shared composition document as a template: TemplateModel gets the render settings,
 * while this class keeps the steps, text models, author details, share links and mutable social
 * counters. It is built from an API Doc, copied from another instance, or restored from a Parcel,
 * and writeToParcel and the Parcel constructor must keep the same field order. Author fields are
 * filled only when the Doc reports a valid user, and a userUid of -1 marks their absence. Hashtag
 * terms of the description are computed lazily and cached until setDescription clears them.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;

import java.util.ArrayList;

public class CompositionModel extends TemplateModel {

    public static final int UNKNOWN_NO_AD_POSITION = -1;

    /**
     * Steps taken from the Doc; the first step's aspects become the parent's aspects, which is why
     * a Doc with no template models is rejected.
     */
    public final ArrayList<CompositionStep> templateModels;
    public final ArrayList<Bundle> textModels;

    public final String resultVideoUrl;

    public int likes;
    public boolean meLiked;
    public boolean meOwner;
    public boolean meBookmarked;

    public final int userUid;
    public final String userName;
    public final String userProfilePicture;

    public final String userShareUrl;
    public final String docShareUrl;

    public final String childrenUrl;

    public int amountChildren;
    public int amountComments;

    public String description;

    /**
     * Cache for getDescriptionTags; null means not yet built or cleared by setDescription.
     */
    private ArrayList<CompositionAPI.Tag> descriptionTags;

    public final CompositionAPI.SocialItem userSocialItem;
    public final boolean userCommunityEffects;

    /**
     * Not read from the Doc, so it starts false there; copies and parcels carry it over.
     */
    public boolean outdated;

    public final String source;
    public final String tag;

    public final int noAdPosition;

    /**
     * requireTemplateModels runs inside the super call, so an empty template list fails with
     * IllegalArgumentException before get(0) is reached. When the Doc has no contentPreview, the
     * original url falls back to null and its aspect to 1f.
     */
    public CompositionModel(Context context, CompositionAPI.Doc doc, String source, String tag, int noAdPosition) {
        super(doc.id, doc.getName(), doc.faceDetection, doc.figureDetection, doc.clothesDetection, doc.animalDetection, doc.catDetection, doc.dogDetection,
                doc.hasSound, doc.isSkyChanger, doc.backgroundReplacement, true, doc.getMaxPhotosChoose(),
                requireTemplateModels(doc).getTemplateModels().get(0).aspects, doc.animated, doc.isPro,
                doc.resultUrl, Long.toString(doc.id), 0, doc.resultType, false, doc.embeddedWatermark, doc.isUn,
                doc.tutorial, doc.lowestVersion, doc.getIws(), doc.contentPreview != null ? doc.contentPreview.url : null, doc.contentPreview != null ? doc.contentPreview.getOriginalAspect() : 1f,
                doc.resultUrl, doc.getResultAspect(), doc.resultPreviewVideoUrl, null, 1f);
        if (!doc.hasTemplateModels()) {
            throw new IllegalArgumentException("Empty doc.templateModels");
        }
        this.source = source;
        this.tag = tag;
        // A new list holding the same step objects, so adding to or removing from the Doc's list
        // later does not change this one.
        this.templateModels = new ArrayList<>(doc.getTemplateModels());
        this.textModels = doc.getTextModels(context);
        this.resultVideoUrl = doc.resultVideoUrl;
        this.likes = doc.likes;
        this.meLiked = doc.isMeLiked();
        this.meOwner = doc.isMeOwner();
        this.meBookmarked = doc.isMeBookmarked();
        // Each author field checks isUserValid on the Doc; without a valid user the strings are
        // null, the social item null, the community flag false and userUid -1.
        this.userName = doc.isUserValid() ? doc.user.getShortPrintName() : null;
        this.userProfilePicture = doc.isUserValid() ? doc.user.profilePicture : null;
        this.userShareUrl = doc.isUserValid() ? doc.user.shareUrl : null;
        this.userSocialItem = doc.isUserValid() ? doc.user.getValidSocialItem() : null;
        this.userCommunityEffects = doc.isUserValid() && doc.user.communityEffects;
        this.userUid = doc.isUserValid() ? doc.user.uid : -1;
        this.docShareUrl = doc.shareUrl;
        this.childrenUrl = doc.childrenUrl;
        this.description = doc.description;
        this.amountChildren = doc.amountChildren;
        this.amountComments = doc.amountComments;
        this.noAdPosition = noAdPosition;
    }

    /**
     * Lets the check run in the argument list of super(...), where no statement may come before
     * the call.
     */
    private static CompositionAPI.Doc requireTemplateModels(CompositionAPI.Doc doc) {
        if (!doc.hasTemplateModels()) {
            throw new IllegalArgumentException("Empty doc.templateModels");
        }
        return doc;
    }

    /**
     * @see CompositionModel#CREATOR
     */
    CompositionModel(Parcel in, ClassLoader loader) {
        // Reads must follow writeToParcel exactly: parent fields, step list, text list, then the
        // remaining values; a moved or dropped read shifts every later field.
        super(in, loader);
        this.templateModels = Utils.readParcelableList(in, loader);
        this.textModels = Utils.readParcelableList(in, loader);
        this.likes = in.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        this.meLiked = in.readInt() == 1;
        this.meOwner = in.readInt() == 1;
        this.meBookmarked = in.readInt() == 1;
        this.userUid = in.readInt();
        this.userName = in.readString();
        this.userProfilePicture = in.readString();
        this.userShareUrl = in.readString();
        this.docShareUrl = in.readString();
        this.childrenUrl = in.readString();
        this.description = in.readString();
        this.amountChildren = in.readInt();
        this.amountComments = in.readInt();
        this.userSocialItem = in.readParcelable(loader);
        this.userCommunityEffects = in.readInt() == 1;
        this.outdated = in.readInt() == 1;
        this.source = in.readString();
        this.tag = in.readString();
        this.noAdPosition = in.readInt();
        this.resultVideoUrl = in.readString();
    }

    /**
     * Copy that shares the step list, text list and social item with the source instead of cloning
     * them. It passes false where the Doc constructor passes true and false for the pro argument,
     * and takes the new flag from model instead of a fixed false; the other parent values come
     * from model.
     */
    public CompositionModel(CompositionModel model) {
        super(model.id, model.title, model.faceDetection, model.figureDetection, model.clothesDetection,
                model.animalDetection, model.catDetection, model.dogDetection, model.hasSound, model.isSkyChanger, model.backgroundReplacement,
                false, model.maxPhotos, model.aspects, model.animated,
                false, model.preview, model.legacyId, model.apiType, model.resultType, model.isNew,
                model.embeddedWatermark, model.un, model.tutorial, model.version, model.iws,
                model.originalUrl, model.originalAspect, model.resultUrl, model.resultAspect,
                model.resultPreviewVideoUrl, model.thumbnailUrl, model.thumbnailAspect);

        this.templateModels = model.templateModels;
        this.textModels = model.textModels;
        this.likes = model.likes;
        this.meLiked = model.meLiked;
        this.meOwner = model.meOwner;
        this.meBookmarked = model.meBookmarked;
        this.userUid = model.userUid;
        this.userName = model.userName;
        this.userProfilePicture = model.userProfilePicture;
        this.userShareUrl = model.userShareUrl;
        this.docShareUrl = model.docShareUrl;
        this.childrenUrl = model.childrenUrl;
        this.description = model.description;
        this.amountChildren = model.amountChildren;
        this.amountComments = model.amountComments;
        this.userSocialItem = model.userSocialItem;
        this.userCommunityEffects = model.userCommunityEffects;
        this.outdated = model.outdated;
        this.source = model.source;
        this.tag = model.tag;
        this.noAdPosition = model.noAdPosition;
        this.resultVideoUrl = model.resultVideoUrl;
    }

    public boolean hasTextModels() {
        return !Utils.isEmpty(textModels);
    }

    public boolean isUserValid() {
        // Only uids above zero count, so both the -1 set for a Doc without a valid user and 0
        // fail.
        return userUid > 0;
    }

    @Override
    public String getAnalyticId() {
        // With a user the numeric id is reported; otherwise
        // CompositionAPI.Doc.createAnonAnalyticName builds the name from the same id.
        if (isUserValid()) {
            return Long.toString(this.id);
        }

        return CompositionAPI.Doc.createAnonAnalyticName(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first; the order below is the contract the Parcel constructor reads
        // back.
        super.writeToParcel(dest, flags);
        Utils.writeParcelableList(dest, this.templateModels, flags);
        Utils.writeParcelableList(dest, this.textModels, flags);
        dest.writeInt(this.likes);
        dest.writeInt(this.meLiked ? 1 : 0);
        dest.writeInt(this.meOwner ? 1 : 0);
        dest.writeInt(this.meBookmarked ? 1 : 0);
        dest.writeInt(this.userUid);
        dest.writeString(this.userName);
        dest.writeString(userProfilePicture);
        dest.writeString(this.userShareUrl);
        dest.writeString(this.docShareUrl);
        dest.writeString(this.childrenUrl);
        dest.writeString(this.description);
        dest.writeInt(this.amountChildren);
        dest.writeInt(this.amountComments);
        dest.writeParcelable(this.userSocialItem, flags);
        dest.writeInt(this.userCommunityEffects ? 1 : 0);
        dest.writeInt(this.outdated ? 1 : 0);
        dest.writeString(source);
        dest.writeString(tag);
        dest.writeInt(noAdPosition);
        dest.writeString(resultVideoUrl);
    }

    /**
     * Clearing the cache makes the next getDescriptionTags rebuild from the new text.
     */
    public void setDescription(String descriptionIn) {
        this.descriptionTags = null;
        this.description = descriptionIn;
    }

    /**
     * Builds one Tag per term from HashTagHelper.extractHashTags, setting only term, and on later
     * calls returns the same cached list object.
     */
    public ArrayList<CompositionAPI.Tag> getDescriptionTags() {

        if (descriptionTags == null) {
            descriptionTags = new ArrayList<>();
            for (String term : HashTagHelper.extractHashTags(this.description)) {
                CompositionAPI.Tag tag = new CompositionAPI.Tag();
                tag.term = term;
                descriptionTags.add(tag);
            }
        }

        return descriptionTags;
    }

    public static final Parcelable.ClassLoaderCreator<CompositionModel> CREATOR = new CompositionModel$1();
}
