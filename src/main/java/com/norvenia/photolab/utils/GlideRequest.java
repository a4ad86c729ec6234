/*
 * Request builder whose chained methods return GlideRequest rather than the base builder type, so
 * calls can be chained without casts. GlideRequests creates instances through its as method, and
 * each override forwards to the superclass and casts the result back to this type. The casts hold
 * because the superclass setters modify this builder and return it, while clone returns a copy of
 * the same runtime class. A download-only request is built as a separate File-typed builder that
 * copies this one's state.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

@SuppressWarnings("rawtypes")
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Copies state from another builder under a new transcode class; used only to derive the
     * File-typed download request.
     */
    private GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Used by GlideRequests.as to start a fresh request bound to that manager and context.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        // Routed through castOptions so that getDownloadOnlyRequest can apply options without
        // going through the public override.
        return castOptions(options);
    }

    private GlideRequest<TranscodeType> castOptions(BaseRequestOptions<?> options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @NonNull
    @Override
    @CheckResult
    @SuppressWarnings({"unchecked", "rawtypes"})
    public GlideRequest<TranscodeType> clone() {
        // The raw cast is needed because the superclass returns its own generic type; the copy
        // keeps this subclass as its runtime class.
        return (GlideRequest) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> getDownloadOnlyRequest() {
        // The new builder copies this request's state and then applies DOWNLOAD_ONLY_OPTIONS, so
        // the result is retrieved as a File and this builder itself is not changed.
        return new GlideRequest<>(File.class, this).castOptions(DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public final GlideRequest<TranscodeType> load(byte[] model) {
        // Loads from an in-memory byte array, for example encoded image bytes.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public final GlideRequest<TranscodeType> load(Integer model) {
        // Loads an Android resource id, such as a drawable.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public final GlideRequest<TranscodeType> load(Uri model) {
        // Loads from a content, file or android.resource Uri.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public final GlideRequest<TranscodeType> load(String model) {
        // Loads from a string such as a URL or file path; GlideUrl loading then uses the OkHttp
        // client that GlideConfiguration registers.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public final GlideRequest<TranscodeType> load(Object model) {
        // Catch-all for other model types, such as the ApplicationInfo models handled by
        // GlideConfiguration's loader.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * The overrides from here on call the superclass method of the same name and only narrow the
     * return type.
     */
    @Override
    public final GlideRequest<TranscodeType> thumbnail(RequestBuilder builder) {
        // The thumbnail request runs in parallel and is shown only if it finishes before the main
        // request.
        return (GlideRequest<TranscodeType>) super.thumbnail(builder);
    }

    @Override
    public final GlideRequest<TranscodeType> error(RequestBuilder builder) {
        // The given request starts only after the main request fails.
        return (GlideRequest<TranscodeType>) super.error(builder);
    }

    @Override
    public final GlideRequest<TranscodeType> addListener(RequestListener listener) {
        // addListener appends to the existing listeners, while listener below replaces them all.
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    @Override
    public final GlideRequest<TranscodeType> listener(RequestListener listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @Override
    public final GlideRequest<TranscodeType> dontAnimate() {
        // Sets the option that disables animated decoders, so InputStreamKoralGifDecoder declines
        // and a static image is returned.
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @Override
    public final GlideRequest<TranscodeType> dontTransform() {
        // Removes every transformation set so far, including any from default options.
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @Override
    public final GlideRequest<TranscodeType> transform(Transformation[] transformations) {
        // The transformations are applied in the order given.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @Override
    public final GlideRequest<TranscodeType> transform(Transformation transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @Override
    public final GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @Override
    public final GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @Override
    public final GlideRequest<TranscodeType> optionalFitCenter() {
        // The optional variants are skipped for resource types that have no matching
        // transformation instead of failing the load.
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public final GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @Override
    public final GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public final GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public final GlideRequest<TranscodeType> format(DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @Override
    public final GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        // Overrides the frame time, in microseconds, that the default options in
        // GlideConfiguration set to 0.
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @Override
    public final GlideRequest<TranscodeType> decode(Class resourceClass) {
        // Changes the resource class to decode, for example to request a Size through the chain
        // registered in GlideConfiguration.
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public final GlideRequest<TranscodeType> set(Option option, Object value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public final GlideRequest<TranscodeType> signature(Key key) {
        // The key is mixed into the cache key, so changing it invalidates entries for the same
        // model.
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    @Override
    public final GlideRequest<TranscodeType> override(int value) {
        // Uses the value for both width and height: override(200) requests 200x200.
        return (GlideRequest<TranscodeType>) super.override(value);
    }

    @Override
    public final GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public final GlideRequest<TranscodeType> skipMemoryCache(boolean flag) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(flag);
    }

    @Override
    public final GlideRequest<TranscodeType> error(int value) {
        return (GlideRequest<TranscodeType>) super.error(value);
    }

    @Override
    public final GlideRequest<TranscodeType> error(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @Override
    public final GlideRequest<TranscodeType> placeholder(int value) {
        return (GlideRequest<TranscodeType>) super.placeholder(value);
    }

    @Override
    public final GlideRequest<TranscodeType> placeholder(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @Override
    public final GlideRequest<TranscodeType> priority(Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @Override
    public final GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // Controls whether source and transformed data are written to the disk cache configured in
        // GlideConfiguration.
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    @Override
    public final GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public final GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size, for example 0.5 on a 400x300 target loads at 200x150.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }
}
