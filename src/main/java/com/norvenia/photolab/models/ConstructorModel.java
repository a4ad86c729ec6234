/*
 * Keeps the state of a step-by-step photo editing session: an ordered list of steps, and a
 * parallel list of outcomes where entry i holds either the result or the error for step i. Most
 * edits that change a step (add, edit, delete, move, hide, new photos, new original) drop the
 * outcomes from the first affected position on, so later steps must be processed again. Callers
 * drive processing through setCurrentlyProcessing and then addResult or setError, using
 * getNextProcessingIndex and getPreviousResultEvent to pick what to run and what to feed it. A
 * counter gives new steps unique ids and result files distinct prefixes, and the whole state
 * travels through a Parcel.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConstructorModel extends TemplateModel {

    /**
     * Sentinel for no step, returned by index lookups and held by currentlyProcessingIndex while
     * idle.
     */
    public static final int NO_INDEX = -1;
    private static final String CROPPED_SOURCE_FILE_PREFIX = "pp_constructor_cropped_source_";
    private static final String LEGACY_ID = "constructor_legacy_id";

    public static final String EXTRA_CROPPED_ORIGINAL = "cropped_original";

    /**
     * Restores through the private Parcel constructor; with no loader given it falls back to this
     * class's own loader so nested parcelables can still be created.
     */
    public static final Parcelable.ClassLoaderCreator<ConstructorModel> CREATOR =
            new Parcelable.ClassLoaderCreator<ConstructorModel>() {

                @Override
                public ConstructorModel createFromParcel(Parcel source) {
                    return createFromParcel(source, null);
                }

                @Override
                public ConstructorModel createFromParcel(Parcel source, ClassLoader loader) {
                    return new ConstructorModel(source,
                            loader == null ? ConstructorModel.class.getClassLoader() : loader);
                }

                @Override
                public ConstructorModel[] newArray(int size) {
                    return new ConstructorModel[size];
                }
            };

    /**
     * Part of the result and cropped-source file names, so separate variants write to separate
     * files.
     */
    private final int variantIndex;

    /**
     * Ordered steps; a step's position is also the index of its outcome in resultEvents.
     */
    private final ArrayList<ConstructorStep> steps;

    private Uri croppedOriginal;
    /**
     * Source uri of the first original joined with its crop rect, flip and rotation, rebuilt each
     * time the originals are set.
     */
    private String croppedTrackingResult;

    private int originalFaceFound;
    private int analyticsActiveIndex;
    private boolean mWatermarkRemoved;
    private CompositionModel mCreatedComposition;
    private Bundle mCreatedCompositionCollageBundle;

    private ArrayList<Bundle> textModels;

    // run-time data

    private CropNRotateModel[] originalModels;

    /**
     * One outcome per step position, each holding an error or a result; it can be shorter than
     * steps, and the missing tail is simply not processed yet.
     */
    private final ArrayList<ConstructorProcessingEventContainer> resultEvents;
    /**
     * Grows on each processing start and each added or edited step; serves both as the id of new
     * steps and as part of the result file prefix.
     */
    private int incrementalStepId;
    /**
     * Position of the step being processed, or NO_INDEX.
     */
    private int currentlyProcessingIndex = NO_INDEX;

    /**
     * Creates an empty session with fixed template settings under CONSTRUCT_TEMPLATE_ID and
     * LEGACY_ID; steps start empty and the id counter at zero.
     */
    public ConstructorModel(int variantIndex) {
        super(CONSTRUCT_TEMPLATE_ID, "{\"en\": \"Similar\"}", false, false, false, false,
                false, false, false, false, false, true, 1,
                new float[][]{{0.750f, 1.000f, 1.330f}}, false, false, "http://cdn.example/a/e/default/90000002.jpg",
                LEGACY_ID, 0, 0, false, false, false, null, 1, null, null, 1.0f, null, 1.0f, null, null, 1.0f);
        this.variantIndex = variantIndex;
        this.steps = new ArrayList<ConstructorStep>();
        this.textModels = null;

        resultEvents = new ArrayList<>();
        incrementalStepId = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read.
     */
    private ConstructorModel(Parcel in, ClassLoader loader) {
        super(in, loader);
        this.variantIndex = in.readInt();
        this.incrementalStepId = in.readInt();
        this.currentlyProcessingIndex = in.readInt();
        this.steps = Utils.readParcelableList(in, loader);
        this.textModels = Utils.readParcelableList(in, loader);
        this.resultEvents = Utils.readParcelableList(in, loader);
        this.originalModels = Utils.readTypedArray(in, loader, CropNRotateModel[].class);
        this.croppedOriginal = in.readParcelable(loader);
        this.croppedTrackingResult = in.readString();
        this.originalFaceFound = in.readInt();
        this.analyticsActiveIndex = in.readInt();
        mWatermarkRemoved = in.readInt() == 1;
        mCreatedComposition = in.readParcelable(loader);
        mCreatedCompositionCollageBundle = in.readParcelable(loader);
    }

    /**
     * Copies into new list objects that hold the same elements, so adding or removing steps on the
     * copy leaves the source lists alone while the step objects stay shared; two of the template
     * flags passed to super are set to false rather than copied.
     */
    public ConstructorModel(ConstructorModel copyFrom) {
        super(copyFrom.id, copyFrom.title, copyFrom.faceDetection, copyFrom.clothesDetection, copyFrom.figureDetection, copyFrom.animalDetection,
                copyFrom.catDetection, copyFrom.dogDetection, copyFrom.hasSound, copyFrom.isSkyChanger, copyFrom.backgroundReplacement,
                false, copyFrom.maxPhotos, copyFrom.aspects, copyFrom.animated, false, copyFrom.preview, copyFrom.legacyId,
                copyFrom.apiType, copyFrom.resultType, copyFrom.isNew, copyFrom.embeddedWatermark, copyFrom.un,
                copyFrom.tutorial, copyFrom.version, copyFrom.iws, copyFrom.originalUrl, copyFrom.originalAspect, copyFrom.resultUrl,
                copyFrom.resultAspect, copyFrom.resultPreviewVideoUrl, copyFrom.thumbnailUrl, copyFrom.thumbnailAspect);
        this.variantIndex = copyFrom.variantIndex;
        this.incrementalStepId = copyFrom.incrementalStepId;
        this.currentlyProcessingIndex = copyFrom.currentlyProcessingIndex;
        this.steps = new ArrayList<>(copyFrom.steps);
        this.textModels = Utils.isEmpty(copyFrom.textModels) ? null : new ArrayList<Bundle>(copyFrom.textModels);
        this.resultEvents = new ArrayList<>(copyFrom.resultEvents);
        this.originalModels = copyFrom.originalModels != null ? SupportArrays.copyOf(copyFrom.originalModels, copyFrom.originalModels.length, CropNRotateModel[].class) : null;
        this.croppedOriginal = copyFrom.croppedOriginal;
        this.croppedTrackingResult = copyFrom.croppedTrackingResult;
        this.originalFaceFound = copyFrom.originalFaceFound;
        this.analyticsActiveIndex = copyFrom.analyticsActiveIndex;
        this.mWatermarkRemoved = copyFrom.mWatermarkRemoved;
        this.mCreatedComposition = copyFrom.mCreatedComposition;
        this.mCreatedCompositionCollageBundle = copyFrom.mCreatedCompositionCollageBundle;
    }

    /**
     * Starts a new variant from the same steps but with no outcomes and nothing processing,
     * leaving originals, cropped data and share data unset.
     */
    public ConstructorModel(ConstructorModel copyFrom, int newVariantIndex) {
        super(copyFrom.id, copyFrom.title, copyFrom.faceDetection, copyFrom.clothesDetection, copyFrom.figureDetection, copyFrom.animalDetection,
                copyFrom.catDetection, copyFrom.dogDetection, copyFrom.hasSound, copyFrom.isSkyChanger, copyFrom.backgroundReplacement,
                false, copyFrom.maxPhotos, copyFrom.aspects, copyFrom.animated, false, copyFrom.preview, copyFrom.legacyId,
                copyFrom.apiType, copyFrom.resultType, copyFrom.isNew, copyFrom.embeddedWatermark, copyFrom.un,
                copyFrom.tutorial, copyFrom.version, copyFrom.iws, copyFrom.originalUrl, copyFrom.originalAspect, copyFrom.resultUrl,
                copyFrom.resultAspect, copyFrom.resultPreviewVideoUrl, copyFrom.thumbnailUrl, copyFrom.thumbnailAspect);
        this.variantIndex = newVariantIndex;
        this.incrementalStepId = 0;
        this.currentlyProcessingIndex = NO_INDEX;
        this.steps = new ArrayList<>(copyFrom.steps);
        this.textModels = Utils.isEmpty(copyFrom.textModels) ? null : new ArrayList<Bundle>(copyFrom.textModels);

        this.resultEvents = new ArrayList<>();
        // Restore the id counter past the ids of the copied steps
        for (ConstructorStep item : steps) {
            // Steps with ids 2, 7 and 4 leave the counter at 8, so the next id handed out cannot
            // clash.
            if (item.uniqueId >= incrementalStepId)
                incrementalStepId = item.uniqueId + 1;
        }
    }

    public int getAnalyticsActiveIndex() {
        return analyticsActiveIndex;
    }

    public void setAnalyticsActiveIndex(int index) {
        this.analyticsActiveIndex = index;
    }

    public void setShareData(Bundle createdCompositionCollageBundle, CompositionModel createdComposition, boolean watermarkRemoved) {
        this.mCreatedCompositionCollageBundle = createdCompositionCollageBundle;
        this.mCreatedComposition = createdComposition;
        this.mWatermarkRemoved = watermarkRemoved;
    }

    public boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }

    public CompositionModel getCreatedComposition() {
        return mCreatedComposition;
    }

    public Bundle getCreatedCompositionCollageBundle() {
        return mCreatedCompositionCollageBundle;
    }

    /**
     * Variant 3 with counter 5 gives "3_5_"; the counter rises before each new run, so each run
     * gets a fresh prefix.
     */
    public String getResultFilePrefix() {
        return Integer.toString(this.variantIndex) + "_" + incrementalStepId + "_";
    }

    public boolean isOriginalEmpty() {
        return Utils.isEmpty(originalModels);
    }

    public CropNRotateModel[] getOriginalModels() {
        return originalModels;
    }

    /**
     * Precondition: isOriginalEmpty() is false, otherwise this throws.
     */
    public CropNRotateModel getOriginalModel() {
        return originalModels[0];
    }

    /**
     * Replacing the originals drops every stored outcome, since all results were built from the
     * previous original.
     */
    public void setCropNRotateModel(CropNRotateModel[] originalModels, Uri croppedOriginal, int originalFaceFound) {
        this.originalModels = originalModels;
        this.croppedOriginal = croppedOriginal;
        this.originalFaceFound = originalFaceFound;
        if (!Utils.isEmpty(originalModels)) {
            CropNRotateModel model = this.originalModels[0];
            this.croppedTrackingResult = model.uriPair.source.uri + (model.cropNRotate == null ? null : model.cropNRotate.cropRect + ";" + model.cropNRotate.flip + ";" + model.cropNRotate.rotateDegrees);
        } else {
            this.croppedTrackingResult = null;
        }
        resultEvents.clear();
    }

    public Uri getOriginalUri() {
        if (Utils.isEmpty(originalModels))
            return null;

        final CropNRotateModel originalModel = originalModels[0];
        // Prefers the cached copy and falls back to the source uri when no cache is set.
        return Utils.isUriEmpty(originalModel.uriPair.cache) ? originalModel.uriPair.source.uri : originalModel.uriPair.cache;
    }

    public Uri getCroppedOriginalUri() {
        return croppedOriginal;
    }

    public String getCroppedTrackingResult() {
        return croppedTrackingResult;
    }

    public String getCroppedSourceFilename() {
        // Variant 3 gives "pp_constructor_cropped_source_3.jpg".
        return CROPPED_SOURCE_FILE_PREFIX + Integer.toString(variantIndex) + ".jpg";
    }

    public int getOriginalFaceFound() {
        return originalFaceFound;
    }

    public void setTextModels(ArrayList<Bundle> textModels) {
        this.textModels = textModels;
    }

    public ArrayList<Bundle> getTextModels() {
        return textModels;
    }

    public boolean hasTextModels() {
        return !Utils.isEmpty(this.textModels);
    }

    public boolean isStepsEmpty() {
        return Utils.isEmpty(this.steps);
    }

    public boolean hasStep(int index) {
        return Utils.isValidIndex(this.steps, index);
    }

    public int getStepsSize() {
        return this.steps.size();
    }

    public ConstructorStep getStepIfExists(int index) {
        return hasStep(index) ? this.steps.get(index) : null;
    }

    /**
     * caller should check for number bounds by hasStep(index)
     */
    public ConstructorStep getStep(int index) {
        return this.steps.get(index);
    }

    /**
     * Moves a step without bounds checks and without dropping outcomes, unlike moveStep, so stored
     * outcomes keep their positions.
     */
    public ConstructorStep moveStepSoft(int fromIndex, int toIndex) {
        ConstructorStep step = this.steps.remove(fromIndex);
        this.steps.add(toIndex, step);
        return step;
    }

    /**
     * The step count, one past the last valid step index.
     */
    public int getAnalyticsMaxStepsIndex() {
        return this.steps.size();
    }

    public
    String getStepLegacyId(int stepIndex) {
        return hasStep(stepIndex) ? this.steps.get(stepIndex).legacyId : null;
    }

    /**
     * Hidden steps are not counted.
     */
    public int getVisibleStepsCount() {
        int result = 0;
        for (ConstructorStep item : steps)
            if (item.isActive()) {
                result++;
            }
        return result;
    }

    /**
     * Marks that no step is being processed.
     */
    public void clearCurrentlyProcessing() {
        this.currentlyProcessingIndex = NO_INDEX;
    }

    /**
     * Bumps the counter first so the result file prefix read during this run differs from earlier
     * runs.
     */
    public void setCurrentlyProcessing(int index) {
        incrementalStepId++;
        this.currentlyProcessingIndex = index;
    }

    public int getCurrentlyProcessing() {
        return this.currentlyProcessingIndex;
    }

    public boolean isCurrentlyProcessing() {
        return this.currentlyProcessingIndex != NO_INDEX;
    }

    /**
     * A non-null event is stored only in the next free slot, where requestId equals the outcome
     * count, so stale ids are ignored: with 2 outcomes setError(2, e) appends but setError(1, e)
     * does nothing. A null event removes the last outcome if requestId points at it. Either way
     * processing is marked finished.
     */
    public void setError(int requestId, ConstructorProcessingErrorEvent event) {
        if (event != null) {
            if (requestId == resultEvents.size()) {
                resultEvents.add(new ConstructorProcessingEventContainer(event));
            }
        } else {
            if (requestId >= 0 && requestId == resultEvents.size() - 1) {
                resultEvents.remove(requestId);
            }
        }
        clearCurrentlyProcessing();
    }

    public boolean hasError() {
        for (ConstructorProcessingEventContainer container : resultEvents)
            if (container.errorEvent != null)
                return true;
        return false;
    }

    /**
     * Returns the error stored at requestId when that slot exists; for any other id it falls back
     * to the last outcome but hides a No Face error there. Null when no outcome exists or the
     * chosen one is a result.
     */
    public Throwable getError(int requestId) {
        if (resultEvents.isEmpty())
            return null;
        ConstructorProcessingEventContainer eventContainer = null;
        if (resultEvents.size() > requestId && requestId >= 0)
            eventContainer = resultEvents.get(requestId);
        else {
            eventContainer = resultEvents.get(resultEvents.size() - 1);
            // No Face errors are not reported for indices outside the results
            if (eventContainer.errorEvent != null && ConstructorProcessingErrorEvent.isNoFaceError(eventContainer.errorEvent.throwable))
                eventContainer = null;
        }
        return (eventContainer == null || eventContainer.errorEvent == null) ? null : eventContainer.errorEvent.throwable;
    }

    /**
     * True only when the slot exists and holds an error.
     */
    public boolean isErrorIndex(int index) {
        return Utils.isValidIndex(this.resultEvents, index) && this.resultEvents.get(index).errorEvent != null;
    }

    public boolean isNoFaceErrorIndex(int index) {
        return isErrorIndex(index) && ConstructorProcessingErrorEvent.isNoFaceError(this.resultEvents.get(index).errorEvent.throwable);
    }

    /**
     * Drops the outcome at index and all later ones; an index past the stored outcomes leaves the
     * list as it is.
     */
    private void clearResultsFrom(int index) {
        if (!Utils.isValidIndex(this.resultEvents, index))
            return;
        this.resultEvents.subList(index, this.resultEvents.size()).clear();
    }

    /**
     * Drops the step at index and all later ones; an invalid index changes nothing.
     */
    private void clearTemplatesFrom(int index) {
        if (!hasStep(index))
            return;
        this.steps.subList(index, this.steps.size()).clear();
    }

    /**
     * Outcomes from index on are dropped because later results were built on top of the removed
     * step.
     */
    public void deleteStep(int index) {
        if (!hasStep(index))
            return;
        this.steps.remove(index);
        clearResultsFrom(index);
    }

    /**
     * Showing or hiding a step keeps that step's own outcome and drops only the ones after it,
     * since later results are chained from the nearest earlier active result.
     */
    public boolean changeStepVisibility(int index, boolean isVisible) {
        if (!hasStep(index))
            return false;
        this.steps.get(index).setActive(isVisible);
        clearResultsFrom(index + 1); // clear results processed for the next step
        return true;
    }

    /**
     * Returns false and changes nothing when an index is out of range or the order stays the same,
     * as when fromIndex equals toIndex; otherwise drops outcomes from the lower of the two
     * positions, the first one affected.
     */
    public boolean moveStep(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex < 0 || fromIndex >= this.steps.size() || toIndex >= this.steps.size())
            return false;
        // Snapshot used to detect moves that leave the order unchanged.
        final ArrayList<ConstructorStep> prevSteps = new ArrayList<>(this.steps);
        this.steps.add(toIndex, this.steps.remove(fromIndex));
        if (prevSteps.equals(this.steps))
            return false;
        clearResultsFrom(Math.min(fromIndex, toIndex));
        return true;
    }

    /**
     * Any new photo flagged as result is swapped for the step's first old content flagged as
     * result, so that slot keeps its earlier result: old [P1, R1] with new [P2, R2] gives [P2,
     * R1]; with no old result R2 stays. Outcomes from this step on are dropped.
     */
    public void editStepPhotos(int index, CropNRotateModel[] photos) {
        if (!hasStep(index))
            return;
        final ConstructorStep step = this.steps.get(index);
        CropNRotateModel result = null;
        for (CropNRotateModel model : step.contents) {
            if (model.isResult()) {
                result = model;
                break;
            }
        }
        step.contents.clear();
        for (int i = 0; i < photos.length; i++) {
            CropNRotateModel item = photos[i];
            step.contents.add(item.isResult() && result != null ? result : item);
        }
        clearResultsFrom(Math.max(0, index));
    }

    /**
     * An IMAGE result replaces only the step at index; any other kind also removes every step
     * after it. Outcomes from index on are dropped, and with keepUpTo the result is appended
     * through addResult, which lands at position index only when outcomes exist for every earlier
     * step.
     */
    public void editStep(int index, ProcessingResultEvent result, boolean keepUpTo) {
        if (!hasStep(index))
            return;
        // result.steps must not be empty; its last entry is the step being applied.
        final CompositionStep lastResultStep = result.steps.get(result.steps.size() - 1);
        if (result.kind != ProcessingResultEvent.Kind.IMAGE) {
            clearTemplatesFrom(index);
        } else {
            this.steps.remove(index);
        }
        incrementalStepId++;
        this.steps.add(index, new ConstructorStep(lastResultStep, incrementalStepId));
        clearResultsFrom(index);
        if (keepUpTo)
            addResult(result);
    }

    /**
     * index may equal the step count to append. A non-IMAGE result first removes the step at index
     * and all after it, so the new step ends the list; the rest matches editStep.
     */
    public void addStep(int index, ProcessingResultEvent result, boolean keepUpTo) {
        if (index < 0 || index > this.steps.size())
            return;
        final CompositionStep lastResultStep = result.steps.get(result.steps.size() - 1);
        if (result.kind != ProcessingResultEvent.Kind.IMAGE)
            clearTemplatesFrom(index);
        incrementalStepId++;
        this.steps.add(index, new ConstructorStep(lastResultStep, incrementalStepId));
        clearResultsFrom(index);
        if (keepUpTo)
            addResult(result);
    }

    public int getLastActiveIndex() {
        return getLastActiveIndex(this.steps.size() - 1);
    }

    /**
     * Walks back from index to the nearest step that is active and whose outcome is not a No Face
     * error; NO_INDEX for an invalid start or when none qualifies. Example: three active steps
     * with a No Face error at 2 give 1.
     */
    public int getLastActiveIndex(int index) {
        if (!hasStep(index))
            return NO_INDEX;
        while (index >= 0) {
            if (this.steps.get(index).isActive() && !isNoFaceErrorIndex(index))
                return index;
            index--;
        }
        return NO_INDEX;
    }

    /**
     * @param index the step index
     * @return The 1 based index of the active step position. Hidden steps are not counted.
     */
    public Integer getActivePosition(int index) {
        if (!hasStep(index))
            return null;
        final ConstructorStep step = this.steps.get(index);
        if (step == null || !step.isActive())
            return null;
        // Runs over all steps and adds one only for active steps before the match. Example: active
        // A, hidden B, active C gives position 2 for C.
        final List<ConstructorStep> activeSteps = this.steps;
        int position = 1; // expected to be 1 based
        for (ConstructorStep item : activeSteps) {
            if (item == step)
                return position;
            else if (item.isActive())
                position++;
        }
        return null;
    }

    /**
     * Null when the last usable step has no stored result yet.
     */
    public ProcessingResultEvent getFinalResult() {
        return getResult(getLastActiveIndex());
    }

    public boolean hasAnyResult() {
        for (ConstructorProcessingEventContainer container : resultEvents)
            if (container.resultEvent != null)
                return true;
        return false;
    }

    public boolean hasResult(int stepIndex) {
        return getResult(stepIndex) != null;
    }

    public ProcessingResultEvent getResult(int stepIndex) {
        final ConstructorProcessingEventContainer container = Utils.isValidIndex(this.resultEvents, stepIndex) ? this.resultEvents.get(stepIndex) : null;
        return container == null ? null : container.resultEvent;
    }

    /**
     * Walks back from index over No Face errors to the nearest stored result; stops with null at
     * any other error or when index leaves the outcome list. Example: outcomes [result R, No Face
     * error] searched from 1 return R.
     */
    public ProcessingResultEvent getSkippableActiveResult(int index) {
        while (index >= 0 && index < resultEvents.size()) {
            ConstructorProcessingEventContainer container = this.resultEvents.get(index);
            if (container.resultEvent != null)
                return container.resultEvent;
            // No Face errors allow to jump over steps
            if (ConstructorProcessingErrorEvent.isNoFaceError(container.errorEvent.throwable)) {
                index--;
            } else
                break;
        }
        return null;
    }

    /**
     * Local paths of every stored result file, followed by the first original's cached copy if it
     * has one.
     */
    public List<String> getAllResultsImagesPaths() {
        final List<String> cacheFiles = new ArrayList<>();
        for (int i = 0; i < resultEvents.size(); i++)
            if (hasResult(i))
                cacheFiles.add(resultEvents.get(i).resultEvent.resultUri.getPath());
        if (originalModels != null && originalModels.length > 0) {
            Uri cache = originalModels[0].uriPair.cache;
            if (cache != null)
                cacheFiles.add(cache.getPath());
        }
        return cacheFiles;
    }

    /**
     * The first result ever stored goes in unchanged. Each later one is stored with the step chain
     * of the nearest earlier active result plus the last step of result, so a stored result
     * carries the steps applied before it. Once any result exists, a result with no steps is
     * ignored.
     */
    public void addResult(ProcessingResultEvent result) {
        if (!hasAnyResult()) {
            this.resultEvents.add(new ConstructorProcessingEventContainer(result));
            return;
        }
        if (Utils.isEmpty(result.steps))
            return;
        // Passes the current outcome count, which the search caps at the last stored outcome, so
        // it starts from the latest one; it yields null once the count reaches the number of
        // steps.
        final ProcessingResultEvent prevEvent = getPreviousResultEvent(this.resultEvents.size());
        ArrayList<CompositionStep> currSteps = prevEvent != null ? new ArrayList<>(prevEvent.steps) : new ArrayList<CompositionStep>(getVisibleStepsCount());
        currSteps.add(result.steps.get(result.steps.size() - 1));
        this.resultEvents.add(new ConstructorProcessingEventContainer(new ProcessingResultEvent(result.sessionId, result.kind, result.resultUri,
                result.sourceUri, result.trackingInfo, currSteps, result.extras, result.faceStatus)));
    }

    /**
     * NO_INDEX when oldIndex is negative or holds a stored outcome that is not an error. Otherwise
     * the scan passes results and No Face errors and stops at the first other error, at oldIndex
     * plus one, at the end of the outcomes or at the step count. Example: [result, No Face error,
     * error] with oldIndex 2 gives 2; two results, four steps and oldIndex 5 give 2.
     */
    public int getNextProcessingIndex(int oldIndex) {
        if (oldIndex < 0 || (oldIndex < resultEvents.size() && resultEvents.get(oldIndex) != null && !isErrorIndex(oldIndex)))
            return NO_INDEX;
        // Scan from 0 up to the first error that is not a No Face error
        int result = 0;
        while (result < steps.size() && result <= oldIndex && result < resultEvents.size()) {
            ConstructorProcessingEventContainer container = resultEvents.get(result);
            if (container.errorEvent != null && !ConstructorProcessingErrorEvent.isNoFaceError(container.errorEvent.throwable))
                break;
            result++;
        }
        return result;
    }

    /**
     * Scans back from requesterIndex, or from the last stored outcome if that is lower, for the
     * nearest result whose step is active; null for an index outside the steps or when no result
     * exists.
     */
    public ProcessingResultEvent getPreviousResultEvent(int requesterIndex) {
        if (requesterIndex < 0 || requesterIndex >= steps.size() || !hasAnyResult())
            return null;
        for (int index = Math.min(resultEvents.size() - 1, requesterIndex); index >= 0; index--) {
            ConstructorProcessingEventContainer container = resultEvents.get(index);
            if (container != null && container.resultEvent != null && this.steps.get(index).isActive())
                return container.resultEvent;
        }
        return null;
    }

    @Override
    public String getAnalyticId() {
        return Long.toString(id);
    }

    /**
     * Debug text: each step id, marked when hidden, with its contents tagged as http or file,
     * fixed and result; then each outcome's step chain, or its error.
     */
    public String getInfo() {
        final StringBuilder result = new StringBuilder("steps " + steps.size() + ": \n");
        for (ConstructorStep step : steps) {
            result.append(step.id).append(step.isActive() ? "" : "(HIDDEN)").append("{");
            for (CropNRotateModel content : step.contents) {
                if (Utils.isHttpUri(content.uriPair.source.uri)) {
                    result.append("(HTTP), ");
                } else {
                    result.append("(FILE)").append(content.isFixed() ? "(FIXED)" : "").append(content.isResult() ? "(RESULT)" : "").append(", ");
                }
            }
            result.append("} ");
        }
        result.append("\nResultEvents: " + resultEvents.size());
        if (Utils.isEmpty(this.resultEvents))
            return result.toString();
        for (int i = 0; i < resultEvents.size(); i++) {
            result.append("\n");
            ConstructorProcessingEventContainer container = resultEvents.get(i);
            if (container.resultEvent != null) {
                for (CompositionStep step : container.resultEvent.steps) {
                    result.append(step.id).append("{");
                    for (CropNRotateModel content : step.contents) {
                        if (Utils.isHttpUri(content.uriPair.source.uri)) {
                            result.append("(HTTP), ");
                        } else {
                            result.append("(FILE)").append(content.isFixed() ? "(FIXED)" : "").append(content.isResult() ? "(RESULT)" : "").append(", ");
                        }
                    }
                    result.append("} ");
                }
            } else {
                result.append(container.errorEvent);
            }
        }
        return result.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.variantIndex);
        dest.writeInt(this.incrementalStepId);
        dest.writeInt(this.currentlyProcessingIndex);
        Utils.writeParcelableList(dest, this.steps, flags);
        Utils.writeParcelableList(dest, this.textModels, flags);
        Utils.writeParcelableList(dest, this.resultEvents, flags);
        dest.writeParcelableArray(this.originalModels, flags);
        dest.writeParcelable(this.croppedOriginal, flags);
        dest.writeString(this.croppedTrackingResult);
        dest.writeInt(this.originalFaceFound);
        dest.writeInt(this.analyticsActiveIndex);
        dest.writeInt(this.mWatermarkRemoved ? 1 : 0);
        dest.writeParcelable(this.mCreatedComposition, flags);
        dest.writeParcelable(this.mCreatedCompositionCollageBundle, flags);
    }

}
