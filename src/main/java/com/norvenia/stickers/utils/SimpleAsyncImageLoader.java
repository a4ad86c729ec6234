/*
 * Loads the image behind a sticker URI into the collage, taking the first branch that matches the
 * URI. Pattern URIs load a drawable resource as a repeating bitmap, color URIs build a tile
 * drawable synchronously, and the default URI builds a StickersBackground. Asset frame URIs load a
 * bitmap handed to onLoaded, GIF files load as GifDrawable, and anything else loads a downscaled
 * bitmap. The pattern, color and default drawables are placed on the CollageView through
 * setFittedDrawable. Each asynchronous Glide target is kept in pendingTargets and reports to the
 * OnLoaded callback. Subclasses supply the context and view and may override the failure, display,
 * cache-key and display-index hooks.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.PatternDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersBackground;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.frames.FrameSource;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import com.norvenia.stickers.R.drawable;

public abstract class SimpleAsyncImageLoader implements IAsyncImageLoader {
    public static final String TAG = Utils.getShortTag(SimpleAsyncImageLoader.class);
    /**
     * Used only by the plain bitmap branch, caching the transformed result on disk.
     */
    public static final DiskCacheStrategy diskCacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE;
    /**
     * Computed once by getImageSize and then reused for the whole process.
     */
    private static Integer cachedSize;
    /**
     * Holds every target that load creates; load itself only appends to it.
     */
    protected ArrayList<CustomTarget> pendingTargets = new ArrayList<>();

    @Override
    public void load(final Uri uri, final StickerDrawable drawable, IAsyncImageLoader.OnLoaded loaded) {
        final Context context = getContext();

        // Branch order matters: the first matching URI kind returns, so a pattern URI never
        // reaches the GIF or bitmap paths.
        if (UriHelper.isPatternUri(uri)) {
            final String host = uri.getHost();
            final int resId = Utils.getDrawableId(context, host);

            CustomTarget target = new CustomTarget() {

                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), (Bitmap) resource);
                    // Repeat tiling makes the pattern fill whatever bounds setFittedDrawable gives
                    // it.
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    PatternDrawable pattern = new PatternDrawable(host, drawable);

                    setFittedDrawable(getCollageView(), pattern, 1.0f);

                    loaded.onDrawableLoaded(pattern);

                    getCollageView().invalidate();
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    loaded.onLoadStarted();
                }

                // Failures on this path are silent: loaded receives no callback and no error image
                // is set.
                @Override
                public void onLoadFailed(Drawable errorDrawable) {

                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            };

            pendingTargets.add(target);

            Glide.with(context)
                    .asBitmap()
                    .load(resId)
                    .into(target);

            return;
        }

        if(UriHelper.isColorUri(uri)) {
            try {
                // Runs synchronously; on error only a toast is shown and loaded is never called.
                Drawable tileDrawable = TileDrawable.createDrawable(context, uri);
                setFittedDrawable(getCollageView(), tileDrawable, 1.0f);

                loaded.onDrawableLoaded(tileDrawable);

                getCollageView().invalidate();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToastRes(context, R.string.error_no_image, ToastType.ERROR);
            }
            return;
        }

        if (UriHelper.defaultUri.equals(uri)) {
            StickersBackground background = new StickersBackground(new StickersBackground.CollageStickersProvider() {

                @Override
                public CollageView getCollageView() {
                    return SimpleAsyncImageLoader.this.getCollageView();
                }

            }, getDisplayIndex());
            background.setGravity(Gravity.FILL_HORIZONTAL
                    | Gravity.FILL_VERTICAL
                    | Gravity.CENTER);
            // The background is sized like the other full-view drawables, with scale 1.
            setFittedDrawable(getCollageView(), background, 1.0f);

            loaded.onDrawableLoaded(background);

            getCollageView().invalidate();
            return;
        }

        if (FrameSource.isAssetFrameUri(uri)) {
            try {
                CustomTarget target = new CustomTarget() {

                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        // The bitmap goes to the callback instead of the view, and the view is
                        // redrawn only when the callback reports it used the bitmap.
                        if (loaded.onLoaded(uri, (Bitmap) resource)) {
                            getCollageView().invalidate();
                        }
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        loaded.onLoadStarted();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                };

                pendingTargets.add(target);

                Glide.with(context)
                        .asBitmap()
                        .load(uri)
                        .into(target);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return;
        }

        // GIFs are recognized by file extension alone, before the URI is resolved.
        if (FileExtension.isGif(FileExtension.getExtension(uri))) {
            Uri resolvedUri = null;
            try {
                resolvedUri = UriHelper.resolveUri(context, uri);
                final Uri targetUri = resolvedUri;

                CustomTarget target = new CustomTarget() {

                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        GifDrawable gifDrawable = (GifDrawable) resource;
                        new StringBuilder("displayed gif result size: ").append(gifDrawable.getIntrinsicWidth()).append("x")
                                .append(gifDrawable.getIntrinsicWidth());

                        loaded.onDrawableLoaded(gifDrawable);

                        getCollageView().invalidate();

                        SimpleAsyncImageLoader.this.onImageDisplayed(drawable);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        loaded.onLoadStarted();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        SimpleAsyncImageLoader.this.onLoadFailed(targetUri, drawable, null);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                };

                pendingTargets.add(target);

                RequestBuilder builder = (RequestBuilder) Glide.with(context)
                        .as(GifDrawable.class)
                        .load(resolvedUri).diskCacheStrategy(Utils.isHttpUri(resolvedUri) ? DiskCacheStrategy.DATA : DiskCacheStrategy.NONE);

                // A non-null key makes the Glide cache entry depend on it; null leaves Glide's
                // default key.
                Key key = getCacheKey(resolvedUri);
                if (key != null) {
                    builder.signature(key);
                }

                ((RequestBuilder) builder.error(R.drawable.stckr_ic_image_corrupted)).into(target);
                return;
            } catch (Exception e) {
                e.printStackTrace();

                // Falls back to the original URI when resolution itself threw.
                onLoadFailed(resolvedUri != null ? resolvedUri : uri, drawable, e);

                return;
            }
        }

        Uri resolvedUri = null;
        try {
            resolvedUri = UriHelper.resolveUri(context, uri);
            final Uri targetUri = resolvedUri;

            CustomTarget target = new CustomTarget() {

                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    Bitmap bitmap = (Bitmap) resource;
                    new StringBuilder("displayed result size: ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
                    loaded.onBitmapLoaded(bitmap);

                    getCollageView().invalidate();

                    SimpleAsyncImageLoader.this.onImageDisplayed(drawable);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    loaded.onLoadStarted();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    SimpleAsyncImageLoader.this.onLoadFailed(targetUri, drawable, null);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            };

            pendingTargets.add(target);

            // With AT_MOST and the FitCenterOnlyDownscale transform, size caps the bitmap's
            // dimensions.
            int size = getImageSize(context);
            RequestBuilder builder = (RequestBuilder) Glide.with(context)
                    .asBitmap()
                    .load(resolvedUri)
                    .downsample(DownsampleStrategy.AT_MOST)
                    .format(Utils.getDecodeFormat(context))
                    .diskCacheStrategy(diskCacheStrategy)
                    .skipMemoryCache(false)
                    .override(size, size);

            BitmapTransformation transformation = new GlideUtils.FitCenterOnlyDownscale();
            builder.transform(new BitmapTransformation[]{transformation});

            Key key = getCacheKey(resolvedUri);
            if (key != null)
                builder.signature(key);

            ((RequestBuilder) builder.error(R.drawable.stckr_ic_image_corrupted)).into(target);

        } catch (Exception e) {
            e.printStackTrace();
            onLoadFailed(resolvedUri != null ? resolvedUri : uri, drawable, e);
        }
    }

    /**
     * Example: memory scale 0.5 and a longer side of 1920 give 960.
     */
    public static int getImageSize(Context context) {
        if (cachedSize == null) {
            float scale = Utils.getMemoryScale(context);
            cachedSize = (int) (scale * DisplayDimension.longerSide);
        }

        return cachedSize;
    }

    protected Key getCacheKey(Uri uri) {
        return GlideUtils.getUriSignature(uri);
    }

    /**
     * Bounds always come out as a square of the shorter screen side, because ratio stays 1.
     * Example: portrait 1080x1920 sets width 1080, height 1920, then intW 1080, so height becomes
     * 1080. Landscape swaps the sides and clamps width the same way. The return value is always 1.
     */
    private static float setFittedDrawable(StickersImageView imageView, Drawable drawable, float scale) {
        float width;
        float height;
        float ratio = 1.0f;

        boolean isLandscape = imageView.getContext().getResources().getBoolean(R.bool.landscape);
        width = isLandscape ? DisplayDimension.longerSide : DisplayDimension.shorterSide;
        height = !isLandscape ? DisplayDimension.longerSide : DisplayDimension.shorterSide;

        width *= scale;
        height *= scale;

        int intW = (int) (width / ratio);
        if (intW > height) {
            width = (int) (height * ratio);
        } else {
            height = intW;
        }

        int bWidth = (int) width;
        int bHeight = (int) height;

        drawable.setBounds(0, 0, bWidth, bHeight);
        imageView.setImageDrawable(drawable);

        return ratio;
    }

    /**
     * Passed to StickersBackground for the default URI; subclasses override it to pick another
     * index.
     */
    public int getDisplayIndex() {
        return 0;
    }

    /**
     * Called when a GIF or bitmap load fails or throws; e is null for Glide-reported failures.
     */
    protected void onLoadFailed(Uri uri, StickerDrawable drawable, Exception e) {

    }

    /**
     * Called after a GIF or bitmap reaches the callback and the view is invalidated.
     */
    protected void onImageDisplayed(StickerDrawable drawable) {

    }

    public abstract Context getContext();

    public abstract CollageView getCollageView();
}
