package com.norvenia.photolab.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Feed document. Equality and hash use id only, so copies of one doc with different counters
 * compare equal.
 */
public class CompositionAPI$Doc implements TemplateIcons {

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

    public CompositionAPI$Content[] content;

    public CompositionAPI$Content contentPreview;

    public String resultUrl;

    public CompositionAPI$Size resultSize;

    public String shareUrl;

    public long originalId;

    public int likes;

    public int amountChildren;

    public int amountComments;

    public CompositionAPI$Me me;

    public CompositionAPI$User user;

    public List<CompositionAPI$Step> steps;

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
     * Starts at Integer.MAX_VALUE so the first joined template sets it. It stays MAX_VALUE if no
     * template is joined.
     */
    public int lowestVersion = Integer.MAX_VALUE;

    public boolean embeddedWatermark;
    public final String tutorial = null;

    // merges the flags of a used template into this doc
    public void joinTemplate(TemplateModel model) {
        // Flags only ever turn on, resultType keeps the maximum and lowestVersion the minimum, so
        // the join order of templates does not matter.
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
        this.resultType = Math.max(this.resultType, model.resultType);
        this.lowestVersion = Math.min(this.lowestVersion, model.version);
    }

    public String resultVideoUrl;

    public String resultPreviewVideoUrl;

    public boolean isMeLiked() {
        return this.me != null && this.me.liked;
    }

    public boolean isMeOwner() {
        // Also requires a user with a positive uid.
        return this.me != null && this.me.isOwner && this.isUserValid();
    }

    public boolean isMeBookmarked() {
        return this.me != null && this.me.bookmarked;
    }

    public void setMeLiked(boolean liked) {
        // No-op when me is null, so isMeLiked stays false.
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
     * The result is cached only when steps are non-empty. Steps changed after the first cached
     * call are not seen.
     */
    public boolean hasText() {
        if (!hasSteps()) {
            return false;
        }
        if (hasText != null) {
            return hasText;
        }
        for (CompositionAPI$Step step : this.steps) {
            if (step.type == CompositionAPI$Step$Type.text) {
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
     * Counts contents that are neither fixed nor result, and never returns less than 1. Example:
     * steps with 2 and 1 such contents plus one fixed content give 3. With no template models the
     * result is 1.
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
     * One entry per content counted by getMaxPhotosChoose, in the same order. An iws array shorter
     * than its step's contents yields "web" for the rest. With no such contents the array is
     * empty, whereas getMaxPhotosChoose returns 1.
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

    public CompositionStep getCompositionStep(CompositionAPI$Step step, TemplateModel templateModel) {
        CompositionAPI$Content[] contents = null;
        // Text steps leave contents null and end up with an empty list.
        if (step.type == CompositionAPI$Step$Type.template) {
            // the first step without own content uses the doc's content
            if (Utils.isCollectionEmpty(step.intermediateContent)
                    && !Utils.isCollectionEmpty(this.steps)
                    && step == this.steps.get(0)) {
                // The fallback applies to the first step only, matched by reference rather than
                // equals.
                contents = this.content;
            } else {
                contents = step.intermediateContent;
            }

        }

        ArrayList<CropNRotateModel> list = new ArrayList<>(contents != null ? contents.length : 0);
        if (!Utils.isCollectionEmpty(contents)) {
            for (CompositionAPI$Content content : contents) {

                CropNRotateBase cropNRotate = new CropNRotateBase();
                cropNRotate.cropRect = Utils.floatArrayToRect(content.crop);
                // A missing flip or rotation defaults to 0.
                cropNRotate.flip = content.flip != null ? content.flip : 0;
                cropNRotate.rotateDegrees = content.rotation != null ? content.rotation : 0;

                Uri uri = Utils.parseUri(content.originalUrl);
                // Content whose originalUrl parses to an empty Uri becomes the shared result stub.
                CropNRotateModel model = !Utils.isUriEmpty(uri)
                        ? new CropNRotateModel(new ImageUriPair(uri, null, uri), cropNRotate, false,
                        content.fixed)
                        : CropNRotateModel.RESULT_STUB_MODEL;

                list.add(model);
            }
        }
        return new CompositionStep(templateModel, list);
    }

    public float getResultAspect() {
        return resultSize != null ? resultSize.getAspect() : 1f;
    }

    public ArrayList<Bundle> getTextModels(Context context) {
        ArrayList<Bundle> textModels = new ArrayList<>();
        // Text models are built on large devices, or elsewhere only when there is no result video.
        if (Utils.isLargeDevice() || Utils.isTextEmpty(resultVideoUrl)) {
            for (CompositionAPI$Step step : steps) {
                if (step.type == CompositionAPI$Step$Type.text && step.properties != null) {
                    // A failing step is logged and reported, then skipped, so the remaining text
                    // steps still load.
                    try {
                        textModels.add(step.properties.getBundle(context));
                    } catch (Throwable throwable) {
                        AnalyticsUtils.log(step.toString());
                        AnalyticsUtils.reportException(throwable, context);
                    }
                }
            }
        }
        return textModels;
    }

    /**
     * Copies counters, description and viewer flags. id, content and user are kept. If this doc
     * has no me, the other doc's flags are dropped. Owner comes from other.isMeOwner, which also
     * requires the other doc's user to be valid.
     */
    public void set(CompositionAPI$Doc other) {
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
     * Example: id 42 gives "42_anon".
     */
    public static String createAnonAnalyticName(long id) {
        return Long.toString(id) + "_anon";
    }

    /**
     * Docs without a valid user get the anon suffix.
     */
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompositionAPI$Doc)) return false;

        CompositionAPI$Doc doc = (CompositionAPI$Doc) o;

        return id == doc.id;

    }

    @Override
    public int hashCode() {
        // Same fold as Long.hashCode, which keeps it consistent with equals on id.
        return (int) (id ^ (id >>> 32));
    }

}
