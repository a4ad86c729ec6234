/*
 * Runs one remote processing job: it submits each template step to the processing API queue, polls
 * until that step has a result URL, feeds each composition step's result into the next step, and
 * then downloads the final image into the cache. Callers call fetchResultUri repeatedly until it
 * returns a non-null Uri, because it returns null while a step is still pending or after a retried
 * socket timeout; only then may downloadResult be called. Progress lives in shared fields
 * (processorSteps, currentStepIndex, uriIndex, socketRetryCount, resultUri, resultExtras), so each
 * call resumes where the previous one stopped. An optional background thread checks the original
 * photos for faces, and downloadResult joins it when it sets the result flags.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photo.opeapi.XmlBuilder;
import com.norvenia.photo.opeapi.exceptions.BadImage;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.methods.AnimationAvailableMethod;
import com.norvenia.photo.opeapi.methods.Avatar;
import com.norvenia.photo.opeapi.methods.Caricature;
import com.norvenia.photo.opeapi.methods.Collage;
import com.norvenia.photo.opeapi.retrofit.FacePoints;
import com.norvenia.photo.opeapi.retrofit.ProcessQueueResult;
import com.norvenia.photo.opeapi.retrofit.ProcessResult;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.Market;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * work with {@link com.norvenia.photolab.models.ProcessingModel}
 */
public class ProcessorState {

    public final Context context;
    private final double sessionId;
    private final TemplateModel template;
    private final TemplateModel constructorTemplate;
    /**
     * Source images for the job; the constructor rejects an empty array, and
     * remoteUris[0].sourceImage is reused to wrap each intermediate composition result.
     */
    private final ImageProcessModel[] remoteUris;
    private final AnalyticsInfo analyticsInfo;
    /**
     * Mode 0 names the downloaded file "cache"; modes 4 and 5 set the keyboard flag and mode 6 the
     * wastickr flag; modes 5 and 6 request their last step at 512 and skip drawable decoding in
     * downloadResult, as mode 4 does.
     */
    private final int processingMode;
    /**
     * A value of 0 is required to start the original face detection thread; when no thread runs
     * and detection is not skipped, 1 sets result flag bit 1.
     */
    private final int originalFaceStatus;
    private final boolean postprocessingFaceDetect;
    private final boolean skipOriginalFaceDetect;
    private final OriginalFaceDetectThread originalFaceDetectThread;
    private final CropNRotateModel[] cropModels;
    /**
     * 1 for a plain template, otherwise the number of composition steps; processSteps treats the
     * step at count - 1 as the final one.
     */
    private final int processorStepsCount;
    /**
     * Index of the last composition step with faceDetection set, or -1 when there is none or the
     * template is not a composition.
     */
    private final int faceDetectionStepIndex;
    /**
     * Filled in step order by processSteps, so the list index always equals the step index, and
     * createStep reads the previous step's result by index.
     */
    private final ArrayList<ProcessorStep> processorSteps;
    private final OpeApi opeApi;
    /**
     * Collects face points parsed from each finished step (a later step overwrites an earlier one)
     * and the decoded result Size, and is passed into the result event.
     */
    private final Bundle resultExtras = new Bundle();
    /**
     * Holds the value from getMaxContentSize and is used as the maxSize of each process call,
     * except the last step in modes 5 and 6.
     */
    private final int processingFlags;

    private final int retryDelayMs;
    private final int maxSocketRetries;
    private final OkHttpClient okHttpClient;
    /**
     * Consecutive socket timeouts for the current step; reset when a step is created and after
     * every successful poll.
     */
    private int socketRetryCount = 0;

    /**
     * Cursor into remoteUris used by content slots that are neither a result nor fixed; it keeps
     * advancing across composition steps and is clamped to the last image.
     */
    private int uriIndex = 0;
    /**
     * Step being submitted or polled; it only moves forward, once the step before it has a result.
     */
    private int currentStepIndex = 0;

    /**
     * Remote URL of the final step's result; once it is non-empty the polling loop ends, and
     * downloadResult requires it.
     */
    public Uri resultUri;
    //holds tracking name and image size
    public ProcessingResultEvent resultEvent;
    public SizedImageUri resultImage;
    public String trackingName;

    /**
     * Validates the inputs, may start the original face detection thread at once, picks the API
     * client, counts the steps and finds the face detection step, and sets the retry policy; no
     * network request is made here.
     */
    public ProcessorState(Context context,
                          double sessionId,
                          ImageProcessModel[] remoteUris,
                          TemplateModel template,
                          TemplateModel constructorTemplate,
                          AnalyticsInfo analyticsInfo,
                          CropNRotateModel[] cropModels,
                          int processingMode,
                          int originalFaceStatus,
                          int lowestVersion,
                          boolean longRetryInterval) {
        if (remoteUris.length <= 0) {
            throw new IllegalArgumentException("remoteUris are empty");
        }
        this.context = context;
        this.sessionId = sessionId;
        this.remoteUris = remoteUris;
        this.template = template;
        this.constructorTemplate = constructorTemplate;
        this.analyticsInfo = analyticsInfo;
        this.cropModels = cropModels;
        this.processingMode = processingMode;
        this.originalFaceStatus = originalFaceStatus;
        this.okHttpClient = null;
        // Runs before any step reads remoteUris, so every step sees the same linked models.
        ProcessorUtils.linkDuplicateModels(remoteUris);
        // Post-processing face detection needs lowestVersion above 3 and the stored setting;
        // without it, downloadResult leaves flag bit 1 to the result-face check at its end.
        this.postprocessingFaceDetect = (lowestVersion > 3) && Settings.isPostprocessingFacedetectOriginalPhoto(this.context);
        this.skipOriginalFaceDetect = ProcessorUtils.hasFaceDetection(template);
        // The thread starts only when the template has no face detection of its own,
        // post-processing detection is enabled, the mode is 0, 1 or 3, originalFaceStatus is 0 and
        // the processing is not a teaser.
        this.originalFaceDetectThread = !skipOriginalFaceDetect && postprocessingFaceDetect &&
                (processingMode == 0 || processingMode == 1 || processingMode == 3) &&
                originalFaceStatus == 0 &&
                analyticsInfo.processingType != AnalyticsEvent.ProcessingType.Teaser ?
                new OriginalFaceDetectThread(this.context, Thread.currentThread(), cropModels) : null;
        if (originalFaceDetectThread != null) {
            originalFaceDetectThread.start();
        }

        String appSignature = ProcessorUtils.getAppSignature(this.context);
        // A stored pro purchase on the Play market builds the client with empty verification data;
        // every other case uses the three-argument constructor.
        if (BillingWrapper.isProStored(this.context) && BuildConfig.market == Market.Play) {
            this.opeApi = new OpeApi(this.context, null, appSignature, LicensingHelper.VerificationData.createEmpty());
        } else {
            this.opeApi = new OpeApi(this.context, null, appSignature);
        }
        this.processingFlags = ProcessorUtils.getMaxContentSize(this.context, analyticsInfo);
        int processorStepsCount = 1;
        int faceDetectionStepIndex = -1;

        if (template instanceof CompositionModel) {
            ArrayList<CompositionStep> templateModels = ((CompositionModel) template).templateModels;
            // Scanning from the end makes the last matching step win; for faceDetection flags
            // [false, true, true] the index is 2.
            for (int i = templateModels.size() - 1; i >= 0; i--) {
                if (templateModels.get(i).faceDetection) {
                    //find the index of the step with faceDetection from the end
                    faceDetectionStepIndex = i;
                    break;
                }
            }
            processorStepsCount = templateModels.size();
        }

        this.faceDetectionStepIndex = faceDetectionStepIndex;
        this.processorStepsCount = processorStepsCount;
        this.processorSteps = new ArrayList<>(processorStepsCount);
        // Long interval allows 5 retries 5000 ms apart, otherwise 2 retries 1000 ms apart;
        // downloadResult uses the same policy.
        this.maxSocketRetries = longRetryInterval ? 5 : 2;
        this.retryDelayMs = longRetryInterval ? 5000 : 1000;
    }

    /**
     * Builds the input list and process call for one step, pushes it to the server queue
     * synchronously and returns a ProcessorStep holding the request id; for stepIndex > 0 of a
     * composition, the previous step must already be in processorSteps with its resultUri set.
     */
    private ProcessorStep createStep(int stepIndex) throws OpeApiException, IOException {
        final TemplateModel step;
        final ArrayList<CropNRotateModel> stepContent;
        final ImageProcessModel[] uris;
        if (template instanceof CompositionModel) {
            CompositionStep compositionStep = ((CompositionModel) template).templateModels.get(stepIndex);
            step = compositionStep;
            // Only later steps get the previous result, so compositionStepModel is null for step
            // 0.
            Uri compositionUri = stepIndex > 0 ? processorSteps.get(stepIndex - 1).resultUri : null;
            final ImageProcessModel compositionStepModel = compositionUri != null ?
                    new ImageProcessModel(remoteUris[0].sourceImage, new SizedImageUri(compositionUri, null), null, 0, 0) :
                    null;
            ArrayList<CropNRotateModel> stepContentDefaults = new ArrayList<>(compositionStep.contents);
            final int remoteUrisSize = remoteUris.length;
            // A step without explicit contents uses every source image when it is step 0, and only
            // the previous result with a stub content model for a later step.
            if (Utils.isEmpty(stepContentDefaults)) {
                if (stepIndex > 0) {
                    uris = new ImageProcessModel[]{
                            compositionStepModel,
                    };
                    stepContentDefaults.add(CropNRotateModel.RESULT_STUB_MODEL);
                } else {
                    uris = remoteUris;
                    stepContentDefaults.addAll(CompositionStep.initStepContent(cropModels, remoteUris));
                }
            } else {
                // With explicit contents, each slot takes the previous result, its own fixed
                // image, or the next source image. With 2 source images and three source slots,
                // pos runs 0, 1, 1 because min(1, 2) = 1.
                ArrayList<ImageProcessModel> models = new ArrayList<>();
                ListIterator<CropNRotateModel> listIterator = stepContentDefaults.listIterator();
                while (listIterator.hasNext()) {
                    CropNRotateModel content = listIterator.next();
                    final ImageProcessModel model;
                    if (content.isResult()) {
                        model = compositionStepModel;
                    } else if (content.isFixed()) {
                        model = content.toImageProcessModel();
                    } else {
                        int pos = Math.min(remoteUrisSize - 1, uriIndex++);
                        model = remoteUris[pos];
                        // The slot is replaced by the crop model at the same position, after
                        // filling it from the chosen image, so cropModels must have an entry at
                        // every pos used.
                        CropNRotateModel contentModel = cropModels[pos];
                        contentModel.setFromImageProcessModel(model);
                        listIterator.set(contentModel);
                    }
                    models.add(model);
                }

                uris = models.toArray(new ImageProcessModel[models.size()]);
            }
            stepContent = stepContentDefaults;
            // Progress is 1-based: step index 0 of 3 is posted as step 1 of 3.
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.PROCESSING, stepIndex + 1, processorStepsCount));
            AnalyticsEvent.compositionStepStart(context, template.getAnalyticId(), step.legacyId, stepIndex);
        } else {
            step = template;
            stepContent = CompositionStep.initStepContent(cropModels, remoteUris);
            uris = remoteUris;
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.PROCESSING));
        }

        // Face points are requested for every step up to the face detection step; with index 2,
        // steps 0, 1 and 2 ask for them, while an index of 0 or -1 makes none ask.
        final boolean withFacePoints = faceDetectionStepIndex > 0 && stepIndex <= faceDetectionStepIndex;
        // the last step of modes 5 and 6 is requested at a fixed size
        final int maxSize = (processingMode != 5 && processingMode != 6) || stepIndex != processorStepsCount - 1 ?
                processingFlags : 512;
        ProcessingModel processingModel = new ProcessingModel(context, step);
        ProcessingModel.ApiType apiType = processingModel.getApiType();
        AnimationAvailableMethod method;
        // The API type picks the method class; any type other than caricature and avatar is sent
        // as a collage with the user text.
        switch (processingModel.getApiType()) {
            case CARICATURE:
                method = new Caricature(processingModel.templateModel.legacyId, processingModel.templateModel.animated);
                break;
            case AVATAR:
                method = new Avatar(processingModel.templateModel.legacyId);
                break;
            default:
                method = new Collage(processingModel.templateModel.legacyId, processingModel.user_text,
                        processingModel.templateModel.animated);
                break;
        }
        String crossData = withFacePoints ? "<cross_data>face_points=1;</cross_data>" : null;
        String data = XmlBuilder.buildProcessCall(uris, method, maxSize, OpeApi.getClientVersion(),
                CompatibilityHelper.getLocale().getLanguage(), processingModel.watermark, crossData);
        // The XML payload is signed, and the queue push sends the app id, the payload and the
        // signature together.
        String signData = OpeApi.sign(data, OpeApi.SIGN_KEY);
        Response response = opeApi.service.pushToQueue(OpeApi.APP_ID, data, signData, opeApi.clientParams).execute();
        // A non-2xx response becomes an HttpException before the body is read; throwException then
        // raises API errors reported inside a successful body.
        if (!response.isSuccessful()) {
            throw new HttpException(response.code(), response.message());
        }
        ProcessQueueResult queueResult = (ProcessQueueResult) response.body();
        ProcessQueueResult.throwException(context, queueResult);
        String requestId = queueResult.getRequestId();
        String effectName = apiType.name() + " #" + processingModel.templateModel.legacyId;

        return new ProcessorStep(new CompositionStep(step, stepContent), requestId, effectName, uris);
    }

    /**
     * Sums each step's startTime, which processSteps sets to the step's elapsed milliseconds once
     * its result arrives; steps still waiting add whatever startTime holds.
     */
    public final long getTotalDuration() {
        long duration = 0;
        for (ProcessorStep step : processorSteps) {
            duration += step.startTime;
        }
        return duration;
    }

    /**
     * Step definitions with their resolved contents, in execution order, for the result event.
     */
    private ArrayList<CompositionStep> getCompositionSteps() {
        ArrayList<CompositionStep> steps = new ArrayList<>(processorStepsCount);
        for (ProcessorStep step : processorSteps) {
            steps.add(step.step);
        }
        return steps;
    }

    /**
     * Public entry for polling; it returns null while the result is not ready, so callers retry.
     * For compositions, any failure is first reported against the current step, with its duration,
     * and then rethrown unchanged.
     */
    public final Uri fetchResultUri()
            throws OpeApiException, IOException, InterruptedException {
        if (template instanceof CompositionModel) {
            final long startTime = SystemClock.uptimeMillis();
            try {
                return processSteps();
            } catch (Throwable e) {
                // currentStepIndex still points at the step that failed, because it only advances
                // after a step succeeds.
                TemplateModel t = ((CompositionModel) template).templateModels.get(currentStepIndex);
                if (e instanceof HttpException || e instanceof OpeApiException) {
                    String errorDescription = (e instanceof HttpException) ? ((HttpException) e).description : ((OpeApiException) e).description;
                    String errorCode = (e instanceof HttpException) ? (((HttpException) e).code + "") : ((OpeApiException) e).code;
                    // Modes 4 and 5 report a source error labelled "emotion" for mode 4 and
                    // "composition" for mode 5; other modes report a plain step error.
                    if (processingMode == 4 || processingMode == 5) {
                        AnalyticsEvent.compositionStepSourceError(context,
                                template.getAnalyticId(),
                                t.legacyId, Integer.toString(currentStepIndex),
                                AnalyticsEvent.ProcessingStage.Request,
                                errorCode, errorDescription, processingMode == 4 ? "emotion" : "composition");
                    } else {
                        AnalyticsEvent.compositionStepError(context, template.getAnalyticId(), t.legacyId, currentStepIndex,
                                AnalyticsEvent.ProcessingStage.Request, errorCode, errorDescription);
                    }
                }
                // If createStep failed before the step was added, the duration is measured from
                // the start of this call.
                final long startStepTime = Utils.isValidIndex(processorSteps, currentStepIndex) ?
                        processorSteps.get(currentStepIndex).startUptime : startTime;
                AnalyticsEvent.compositionStepDuration(context, template.getAnalyticId(), t.legacyId, currentStepIndex,
                        SystemClock.uptimeMillis() - startStepTime);
                throw e;
            }
        } else {
            // For a plain template only HTTP and API errors are reported; any other failure
            // propagates without analytics.
            try {
                return processSteps();
            } catch (HttpException e) {
                analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, e.code, e.description);
                throw e;
            } catch (OpeApiException e) {
                analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, e.code, e.description);
                throw e;
            }
        }
    }

    /**
     * Each pass creates and submits the current step if needed, polls it once, and either returns
     * null (pending or retried timeout) or moves to the next step; the pass that finishes the last
     * step stores and returns resultUri.
     */
    private Uri processSteps()
            throws OpeApiException, IOException, InterruptedException {
        while (Utils.isUriEmpty(resultUri)) {
            if (currentStepIndex >= processorStepsCount) {
                throw new IllegalStateException("currentStepIndex >= processorStepsCount");
            }

            ProcessorStep step = null;
            try {
                // A step is submitted only once; when a call resumes after returning null, the
                // stored step is polled again.
                if (!Utils.isValidIndex(processorSteps, currentStepIndex)) {
                    step = createStep(currentStepIndex);
                    socketRetryCount = 0;
                    processorSteps.add(step);
                } else {
                    step = processorSteps.get(currentStepIndex);
                }

                // Steps that already have a result skip polling and go straight to the step
                // advance below.
                if (!step.hasResult()) {
                    try {
                        // endTime holds the time of the last poll; a poll 120 ms after the
                        // previous one sleeps 180 ms first.
                        long delta = SystemClock.uptimeMillis() - step.endTime;
                        if (delta >= 0 && delta < 300) {
                            Thread.sleep(300 - delta); //wait to avoid too frequent requests
                        }
                        step.endTime = SystemClock.uptimeMillis();
                        Response response = opeApi.service.getResultUri(step.stepName).execute();
                        if (!response.isSuccessful()) {
                            throw new HttpException(response.code(), response.message());
                        }
                        ProcessResult processResult = (ProcessResult) response.body();
                        Uri stepResultRemoteUri;
                        // An InProgress status means no URL yet, and the body is not checked for
                        // errors.
                        if (processResult != null && "InProgress".equals(processResult.getStatus())) {
                            // the server is still processing this step
                            stepResultRemoteUri = null;
                        } else {
                            // Failed statuses are turned into API exceptions here; otherwise face
                            // points from this step are kept in resultExtras.
                            ProcessResult.throwException(context, processResult);
                            if (processResult != null) {
                                resultExtras.putParcelable(FacePoints.EXTRA, FacePoints.parse(processResult.getFacePoints()));
                            }
                            stepResultRemoteUri = processResult.getResultUrl();
                        }
                        socketRetryCount = 0;
                        if (stepResultRemoteUri == null) {
                            // A step still without a result 30000 ms after its startUptime ends
                            // the job; before that, null tells the caller to poll again.
                            if (!step.hasResult() && SystemClock.uptimeMillis() - step.startUptime > 30000) {
                                // Prevent an endless loop waiting for an unresponsive server
                                throw new IllegalStateException("Server timeout");
                            }
                            return null;
                        }
                        step.resultUri = stepResultRemoteUri;
                        // startTime stores the elapsed duration, not a timestamp, which is what
                        // getTotalDuration adds up.
                        step.startTime = SystemClock.uptimeMillis() - step.startUptime;
                    } catch (BadImage e) {
                        // The exception carries the step's input models so a failure report shows
                        // which images were rejected.
                        e.uri = Arrays.toString(step.models);
                        throw e;
                    } catch (NoSuchTemplate e) {
                        e.effectName = step.outputPath;
                        throw e;
                    }

                    AnalyticsEvent.compositionStepDuration(context, template.getAnalyticId(), step.step.legacyId, currentStepIndex, step.startTime);
                }
            } catch (SocketTimeoutException se) {
                if (socketRetryCount++ < maxSocketRetries) {
                    Thread.sleep(retryDelayMs);
                    return null;
                } else {
                    throw se;
                }
            }

            // Only the final step sets resultUri; intermediate results stay in their ProcessorStep
            // for the next step to use.
            if (currentStepIndex >= processorStepsCount - 1) {
                resultUri = step.resultUri;
                break;
            }
            currentStepIndex++;
        }

        return resultUri;
    }

    /**
     * Requires a finished fetchResultUri. Downloads the result into the cache directory with
     * retries, works out its size and face flags, and builds the ProcessingResultEvent, which is
     * also kept in resultEvent.
     */
    public final ProcessingResultEvent downloadResult() {
        if (Utils.isUriEmpty(resultUri)) {
            throw new IllegalStateException("resultRemoteUri is null");
        }

        final boolean keyboard = processingMode == 4 || processingMode == 5;
        final boolean wastickr = processingMode == 6;

        // A constructor template supplies the file prefix; otherwise keyboard and wastickr modes
        // use the first crop model's local identifier, and other modes use no prefix.
        String prefix = "";
        if (constructorTemplate instanceof ConstructorModel) {
            ConstructorModel constructor = ((ConstructorModel) constructorTemplate);
            prefix = constructor.getResultFilePrefix();
        } else if (keyboard || wastickr) {
            prefix = cropModels[0].uriPair.getLocalIdentifier(context);
        }

        String fileNameWoExt;
        if (processingMode == 0) {
            fileNameWoExt = "cache";
        } else {
            // In mode 6 with prefix "p" and legacyId "My Effect-2", spaces become underscores and
            // other symbols are dropped, giving "wastkr_pMy_Effect2".
            fileNameWoExt = (wastickr ? "wastkr_" : keyboard ? "kbd_" : "pp_") + prefix
                    + template.legacyId.replace(' ', '_').replaceAll("[^A-Za-z0-9_]", "");
        }

        File resultFile = null;
        AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Download_1;
        // attempt starts at -1, so the loop makes maxSocketRetries + 1 attempts, numbered 0 to
        // maxSocketRetries.
        int attempt = -1;
        while (attempt++ < maxSocketRetries) {
            try {
                resultFile = downloadToFile(resultUri, Utils.getCacheDir(context).getAbsolutePath(), fileNameWoExt, analyticsInfo, stage, okHttpClient);

                break;
            } catch (Throwable e) {
                e.printStackTrace();

                AnalyticsUtils.log("DownloadStage=" + stage.name() + ", Uri to download: " + resultUri);
                AnalyticsUtils.logException(e, context);

                // An IllegalArgumentException, such as OkHttp rejecting the URL, is not retried,
                // and the last attempt's error is rethrown unwrapped.
                if (e instanceof IllegalArgumentException || attempt >= maxSocketRetries)
                    throw sneakyThrow(e);

                try {
                    Thread.sleep(retryDelayMs);
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }

                // The analytics stage moves from Download_1 to Download_2 and Download_3, then
                // stays at Download_3 for any later retries.
                switch (stage) {
                    case Download_1:
                        stage = AnalyticsEvent.ProcessingStage.Download_2;
                        break;
                    case Download_2:
                        stage = AnalyticsEvent.ProcessingStage.Download_3;
                        break;
                    default:
                        break;
                }
            }
        }

        if (!resultFile.exists()) {
            throw sneakyThrow(Utils.isExternalStorageAvailable() ? new CouldNotOpenImageException() : new ExternalStorageAbsent());
        }

        Uri localUri = Uri.fromFile(resultFile);

        // Without a template the result is treated as an image; otherwise the kind follows the
        // downloaded file's extension.
        ProcessingResultEvent.Kind kind = template == null ? ProcessingResultEvent.Kind.IMAGE :
                ProcessingResultEvent.Kind.getKindByFileExtension(resultFile.getName());
        // The last path segment of the remote URL is the Glide signature, so the decoded image is
        // cached under that key.
        trackingName = resultUri.getLastPathSegment();
        int flags;
        Drawable loadedDrawable = null;
        Size resultSize = null;

        // Modes 4 to 6 skip decoding and face checks and keep flags at 0; modes 5 and 6 only read
        // the image size, and a failed size read is logged, not thrown.
        if (processingMode == 4 || processingMode == 5 || processingMode == 6) {
            if (processingMode == 5 || processingMode == 6) {
                try {
                    resultSize = (Size) GlideUtils.sizeRequest(context)
                            .load(localUri)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } catch (Throwable e) {
                    e.printStackTrace();

                    AnalyticsUtils.logException(e, context);
                }
            }

            resultImage = new SizedImageUri(resultUri, resultSize);

            flags = 0;
        } else {
            try {
                RequestBuilder<Drawable> builder = Glide.with(context)
                        .load(localUri)
                        .skipMemoryCache(false)
                        .signature(new ObjectKey(trackingName));
                // A GIF is decoded at its original size and its size is taken from the drawable's
                // intrinsic dimensions.
                if (FileExtension.isGif(FileExtension.getExtension(localUri))) {
                    loadedDrawable = builder
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                    resultSize = loadedDrawable == null ? null :
                            new Size(loadedDrawable.getIntrinsicWidth(), loadedDrawable.getIntrinsicHeight());
                } else {
                    // Other images are only downscaled into a square box of getImageSize; the
                    // transform records the size it saw, and a plain size request is the fallback
                    // when it recorded none.
                    int size = SimpleAsyncImageLoader.getImageSize(context);
                    FitCenterOnlyDownscale fitCenterOnlyDownscale = new FitCenterOnlyDownscale();
                    loadedDrawable = builder
                            .transform(fitCenterOnlyDownscale)
                            .submit(size, size)
                            .get();
                    resultSize = fitCenterOnlyDownscale.lastSize;
                    if (resultSize == null) {
                        try {
                            resultSize = (Size) GlideUtils.sizeRequest(context)
                                    .load(localUri)
                                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                    .get();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            AnalyticsUtils.logException(e, context);
                        }
                    }
                }
                resultImage = new SizedImageUri(resultUri, resultSize);
            } catch (Throwable e) {
                resultImage = new SizedImageUri(resultUri, null);
                if (kind != ProcessingResultEvent.Kind.VIDEO) {
                    throw sneakyThrow(e);
                }
                AnalyticsUtils.log("Glide decode MP4 failed " + analyticsInfo);
                AnalyticsUtils.logException(e, context);
                e.printStackTrace();
            }

            flags = 0;
            // Bit 1 means a face in the original photo: the detection thread's answer after
            // waiting at most 5000 ms, set when the template does its own face detection, or taken
            // from originalFaceStatus.
            if (postprocessingFaceDetect) {
                if (originalFaceDetectThread != null) {
                    try {
                        // wait up to 5 seconds for the face detection on the original photo
                        originalFaceDetectThread.join(5000L);
                        flags = originalFaceDetectThread.faceFound ? 1 : 0;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (skipOriginalFaceDetect) {
                    flags = 1;
                } else {
                    flags = originalFaceStatus == 1 ? 1 : 0;
                }
            }

            // Bit 2 marks faces found in the decoded result bitmap; a video or failed decode
            // leaves it unset.
            if (loadedDrawable instanceof BitmapDrawable) {
                Bitmap loadedBitmap = ((BitmapDrawable) loadedDrawable).getBitmap();
                if (loadedBitmap != null) {
                    if (FaceFinderService.hasFaces(context, loadedBitmap)) {
                        flags |= 2;
                    }
                }
            }
            // With post-processing detection off, flags is still 0 before the bitmap check, so a
            // face in the result alone turns 2 into 3.
            flags |= !postprocessingFaceDetect && flags == 2 ? 1 : 0;
        }

        // The size goes into resultExtras next to any face points gathered while polling.
        if (resultSize != null) {
            resultExtras.putParcelable(Size.EXTRA, resultSize);
        }

        resultEvent = new ProcessingResultEvent(
                sessionId, kind, localUri, resultUri, trackingName,
                getCompositionSteps(), resultExtras, flags);
        return resultEvent;
    }

    /**
     * Performs a synchronous GET and writes the body to resultDir under fileNameWoExt plus an
     * extension resolved from the URL and content type; a null client selects the fallback client,
     * which is always the case here since okHttpClient is set to null in the constructor.
     */
    private File downloadToFile(
            Uri remoteUri, String resultDir, String fileNameWoExt,
            AnalyticsInfo info, AnalyticsEvent.ProcessingStage stage,
            OkHttpClient debugOkHttpClient)
            throws IOException {

        InputStream inputStream = null;
        BufferedInputStream in = null;
        Request request = new Request.Builder()
                .url(remoteUri.toString())
                .build();

        okhttp3.Response response = (debugOkHttpClient == null ? OkHttpUtils.getFallbackClient() : debugOkHttpClient)
                .newCall(request).execute();//sync request

        File resultFile;

        try {
            final ResponseBody body = response.body();
            // A non-2xx response is reported with the current download stage before throwing, so
            // each retry is logged under its own stage.
            if (!response.isSuccessful()) {
                int httpErrorCode = response.code();
                String httpErrorDesription = response.message();
                info.onError(context, stage, httpErrorCode, httpErrorDesription);
                AnalyticsUtils.log(stage + ", " + info);
                throw new HttpException(httpErrorCode, httpErrorDesription);
            }
            inputStream = body.byteStream();
            in = new BufferedInputStream(inputStream);
            String ext = FileExtension.resolveExtension(remoteUri, body.contentType());
            resultFile = new File(resultDir + File.separator + fileNameWoExt + ext);

            Utils.copyToFile(in, resultFile);
        } finally {
            Utils.closeSilently(response);
            Utils.closeSilently(in);
            Utils.closeSilently(inputStream);
        }
        return resultFile;
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) without
        // declaring checked exceptions.
        throw (T) thrown;
    }

}
