package com.norvenia.photolab.utils;

import java.util.concurrent.ExecutionException;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.models.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Glide helpers of the photolab part: requests for an image's size, file saving, signatures,
 * fallback loading and small listeners.
 */
public final class GlideUtils {

    private static final String TAG = Utils.getShortTag(GlideUtils.class);

    /**
     * JPEG/WebP quality of the copies saved by saveToFile.
     */
    private static final int SAVE_QUALITY = 95;

    private GlideUtils() {
    }

    // region size requests

    /**
     * A request that reads only the bounds of an image and gives its {@link Size} (the decoders
     * are registered in GlideConfiguration). Nothing is cached.
     */
    public static RequestBuilder<Size> asSize(Context context) {
        return Glide.with(context.getApplicationContext())
                .as(Size.class)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true));
    }

    public static RequestBuilder<Size> sizeRequest(Context context) {
        return asSize(context);
    }

    public static RequestBuilder<Size> createSizeRequest(Context context) {
        return asSize(context);
    }

    public static RequestBuilder<Size> getSizeRequest(Context context) {
        return asSize(context);
    }

    /**
     * Target size for size and thumbnail requests: the screen's shorter side.
     */
    public static int getThumbnailSize(Context context) {
        final Point size = Utils.getScreenSize(context);
        return Math.min(size.x, size.y);
    }

    // endregion

    // region saving

    /**
     * Loads the image (at most the largest processing size: twice Utils.getBaseContentSize, or the
     * default content size), writes it into the file (JPEG unless a format is given) and returns
     * the saved size. Runs on a background thread.
     */
    public static Size saveToFile(Context context, Uri uri, File file, DiskCacheStrategy strategy) throws IOException, InterruptedException, ExecutionException {
        return saveToFile(context, uri, file, strategy, Bitmap.CompressFormat.JPEG);
    }

    public static Size saveToFile(Context context, Uri uri, File file, DiskCacheStrategy strategy,
                                  Bitmap.CompressFormat format) throws IOException, InterruptedException, ExecutionException {
        final int maxSide = Math.max(Utils.getBaseContentSize(context) << 1, Utils.getDefaultContentSize(context));
        final RequestManager manager = Glide.with(context.getApplicationContext());
        final FutureTarget<Bitmap> target = manager
                .asBitmap()
                .load(toLoadModel(uri))
                .apply(new RequestOptions()
                        .diskCacheStrategy(strategy)
                        .skipMemoryCache(true)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .format(Utils.getDecodeFormat(context)))
                .submit(maxSide, maxSide);
        try {
            final Bitmap bitmap = target.get();
            if (bitmap == null) {
                throw new IOException("No bitmap for " + uri);
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                if (!bitmap.compress(format, SAVE_QUALITY, out)) {
                    throw new IOException("Bitmap is not saved to " + file);
                }
            } finally {
                Utils.closeQuietly(out);
            }
            return new Size(bitmap.getWidth(), bitmap.getHeight());
        } finally {
            manager.clear(target);
        }
    }

    /**
     * Puts the image of the uri into Glide's caches under the given signature, options and size,
     * so that later loads of the uri with the same options skip decoding. The bitmap is what was
     * just written to the uri.
     */
    public static void putToCache(Context context, Uri uri, ObjectKey signature, Bitmap bitmap,
                                  DiskCacheStrategy strategy, int width, int height,
                                  BitmapTransformation transformation) {
        if (bitmap == null || Utils.isUriEmpty(uri)) {
            return;
        }
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(toLoadModel(uri))
                .apply(new RequestOptions()
                        .signature(signature)
                        .diskCacheStrategy(strategy)
                        .format(Utils.getDecodeFormat(context))
                        .transform(transformation))
                .preload(width, height);
    }

    // endregion

    // region models and signatures

    /**
     * A file: uri is loaded as its File, anything else as the uri.
     */
    public static Object toLoadModel(Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return uri;
    }

    /**
     * A bare path becomes a file: uri; null becomes Uri.EMPTY.
     */
    public static Uri toGlideUri(Uri uri) {
        if (uri == null) {
            return Uri.EMPTY;
        }
        if (uri.getScheme() == null && uri.getPath() != null) {
            return Uri.fromFile(new File(uri.getPath()));
        }
        return uri;
    }

    /**
     * Keys the cached image by the uri and, for files, by their size and modification time, so a
     * file rewritten under the same name is loaded again.
     */
    public static ObjectKey getSignature(Uri uri) {
        if (uri == null) {
            return new ObjectKey("");
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            final File file = new File(uri.getPath());
            return new ObjectKey(uri + "@" + file.lastModified() + ":" + file.length());
        }
        return new ObjectKey(uri.toString());
    }

    public static ObjectKey getUriSignature(Uri uri) {
        return getSignature(uri);
    }

    public static ObjectKey signatureFor(Uri uri) {
        return getSignature(uri);
    }

    public static <T> RequestBuilder<T> withDefaults(Context context, RequestBuilder<T> builder) {
        return builder.apply(Utils.getDefaultGlideOption(context));
    }

    // endregion

    // region loading with fallbacks

    public interface OnRecyclerItemImageLoadListener {
        default void onImageLoaded(Uri key) {
        }

        default void onImageReleased(Uri key) {
        }

        default void onLoadSucceeded(Uri key) {
        }

        default void onLoadFailed(Uri key) {
        }
    }

    /**
     * Loads the first of cache, source and remote that is not empty, falling back to the next on
     * failure; the error drawable shows when all fail. The listener hears about success (loaded),
     * the final failure, and the release of the image when the view is cleared or reused.
     */
    public static void loadImage(RequestManager requestManager, Uri cache, Uri source, Uri remote,
                                 ImageView imageView, Drawable error,
                                 final OnRecyclerItemImageLoadListener listener, final Uri key,
                                 ObjectKey signature) {
        final ArrayList<Uri> uris = new ArrayList<>(3);
        for (Uri uri : new Uri[]{cache, source, remote}) {
            if (!Utils.isUriEmpty(uri) && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        if (uris.isEmpty()) {
            requestManager.clear(imageView);
            imageView.setImageDrawable(error);
            if (listener != null) {
                listener.onLoadFailed(key);
            }
            return;
        }

        RequestBuilder<Drawable> next = null;
        for (int i = uris.size() - 1; i >= 0; i--) {
            final boolean last = i == uris.size() - 1;
            RequestBuilder<Drawable> request = requestManager.load(toLoadModel(uris.get(i)))
                    .listener(new ItemLoadListener(listener, key, last));
            if (signature != null) {
                request = request.signature(signature);
            }
            if (last) {
                request = request.error(error);
            } else {
                request = request.error(next);
            }
            next = request;
        }

        next.into(new DrawableImageViewTarget(imageView) {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                super.onLoadCleared(placeholder);
                if (listener != null) {
                    listener.onImageReleased(key);
                }
            }
        });
    }

    public static void loadItemImage(RequestManager requestManager, Uri cache, Uri source, Uri remote,
                                     ImageView imageView, Drawable error,
                                     OnRecyclerItemImageLoadListener listener, Uri key, ObjectKey signature) {
        loadImage(requestManager, cache, source, remote, imageView, error, listener, key, signature);
    }

    private static final class ItemLoadListener implements RequestListener<Drawable> {
        private final OnRecyclerItemImageLoadListener listener;
        private final Uri key;
        private final boolean last;

        ItemLoadListener(OnRecyclerItemImageLoadListener listener, Uri key, boolean last) {
            this.listener = listener;
            this.key = key;
            this.last = last;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Only the last fallback's failure is final.
            if (last && listener != null) {
                listener.onLoadFailed(key);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            if (listener != null) {
                listener.onLoadSucceeded(key);
                listener.onImageLoaded(key);
            }
            return false;
        }
    }

    // endregion

    // region view helpers

    private static void startAnimation(Drawable drawable) {
        if (drawable instanceof Animatable && !((Animatable) drawable).isRunning()) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * Starts an animated (GIF) image once it is set on the view.
     */
    public static void onImageLoaded(ImageView view) {
        if (view != null) {
            startAnimation(view.getDrawable());
        }
    }

    public static void onDrawableSet(ImageView view) {
        onImageLoaded(view);
    }

    public static void afterDrawableSet(ImageView view) {
        onImageLoaded(view);
    }

    public static void finishImageLoad(ImageView view) {
        onImageLoaded(view);
    }

    /**
     * Starts the animated image of a collage (a StickersImageView) or of an ImageView.
     */
    public static void startAnimations(View view) {
        if (view instanceof StickersImageView) {
            startAnimation(((StickersImageView) view).getImageDrawable());
        } else if (view instanceof ImageView) {
            startAnimation(((ImageView) view).getDrawable());
        }
    }

    public static void onCollageImageLoaded(View view) {
        startAnimations(view);
    }

    /**
     * Resumes the paused Glide requests of the view's screen.
     */
    public static void resumeRequests(View view) {
        if (Utils.isViewDead(view)) {
            return;
        }
        Glide.with(view).resumeRequests();
    }

    public static void clearImage(ImageView view) {
        if (Utils.isViewDead(view)) {
            return;
        }
        Glide.with(view).clear(view);
        view.setImageDrawable(null);
    }

    /**
     * Begins again the view's request when it failed or was paused.
     */
    public static void restartRequest(ImageView view) {
        if (Utils.isViewDead(view)) {
            return;
        }
        final Request request = new GetRequestTarget(view).getRequest();
        if (request != null && !request.isRunning() && !request.isComplete()) {
            request.begin();
        }
    }

    // endregion

    // region listeners

    /**
     * Sets the scale type of the target view: the one of the constant when the image arrives, and
     * CENTER_INSIDE for the error drawable so it is not stretched. INSTANCE keeps the view's own
     * scale type for images.
     */
    @SuppressWarnings({"rawtypes"})
    public enum ScaleTypeRequestListener implements RequestListener {
        CENTER_CROP(ImageView.ScaleType.CENTER_CROP),
        FIT_CENTER(ImageView.ScaleType.FIT_CENTER),
        INSTANCE(null);

        private final ImageView.ScaleType readyScaleType;

        ScaleTypeRequestListener(ImageView.ScaleType readyScaleType) {
            this.readyScaleType = readyScaleType;
        }

        private static void setScaleType(Target target, ImageView.ScaleType scaleType) {
            if (scaleType != null && target instanceof ViewTarget) {
                final View view = ((ViewTarget) target).getView();
                if (view instanceof ImageView) {
                    ((ImageView) view).setScaleType(scaleType);
                }
            }
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            setScaleType(target, ImageView.ScaleType.CENTER_INSIDE);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            setScaleType(target, readyScaleType);
            return false;
        }
    }

    /**
     * For icons of other apps (android.resource:// uris): when one cannot be loaded the system's
     * default app icon is shown.
     */
    public static class AndroidResRequestListener implements RequestListener<Drawable> {
        public AndroidResRequestListener() {
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            if (target instanceof ViewTarget) {
                final View view = ((ViewTarget<?, ?>) target).getView();
                if (view instanceof ImageView) {
                    final Context context = view.getContext();
                    ((ImageView) view).setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * Gives the view of a loaded (circle-cropped) image an oval outline, so its elevation shadow
     * is round too.
     */
    public static class OvalOutlineOnLoadSetter<T> implements RequestListener<T> {
        private static ViewOutlineProvider ovalOutlineProvider;

        public static <T> OvalOutlineOnLoadSetter<T> create() {
            return new OvalOutlineOnLoadSetter<>();
        }

        public static synchronized ViewOutlineProvider getOvalOutlineProvider() {
            if (ovalOutlineProvider == null) {
                ovalOutlineProvider = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(view.getPaddingLeft(), view.getPaddingTop(),
                                view.getWidth() - view.getPaddingRight(), view.getHeight() - view.getPaddingBottom());
                    }
                };
            }
            return ovalOutlineProvider;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            if (Utils.isLollipopPlus() && target instanceof ViewTarget) {
                final View view = ((ViewTarget<?, ?>) target).getView();
                if (view.getOutlineProvider() != getOvalOutlineProvider()) {
                    view.setOutlineProvider(getOvalOutlineProvider());
                }
            }
            return false;
        }
    }

    /**
     * Spreads load priorities over a grid so that neighbouring cells do not all wait on each other:
     * the priority cycles along the diagonals of a grid of the given column count.
     */
    public static class PriorityRandomizer {
        private static final Priority[] PRIORITIES = {Priority.HIGH, Priority.NORMAL, Priority.LOW};

        private final int columns;

        public PriorityRandomizer(int columns) {
            this.columns = Math.max(1, columns);
        }

        public Priority getPriority(int position) {
            if (position < 0) {
                return Priority.NORMAL;
            }
            final int row = position / columns;
            final int column = position % columns;
            return PRIORITIES[(row + column) % PRIORITIES.length];
        }
    }

    // endregion
}
