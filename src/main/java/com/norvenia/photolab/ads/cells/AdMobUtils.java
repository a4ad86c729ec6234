/*
 * Loads ad icons and images with Glide and sizes the mirror image container for them. loadImage
 * clears the container's earlier requests, then either sizes it from the video aspect or loads the
 * image and lets AdMobUtils$1 report its size. Two further requests derive a background colour
 * through PaletteTransformation and a blurred backdrop through BlurTransformation.
 * PaletteTransformation reduces a bitmap to one pixel and identifies itself to Glide's caches by a
 * fixed key.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.BlurTransformation;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.DisplayDimension;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import java.security.MessageDigest;

public class AdMobUtils {
    static final String TAG = Utils.getTag(AdMobUtils.class);


    public static boolean isFacebookAdapter(CharSequence mediationAdapterClassName) {
        // Matches the adapter class name exactly; any other name, or null, is not Facebook.
        return mediationAdapterClassName != null && mediationAdapterClassName.equals("com.google.ads.mediation.facebook.FacebookAdapter");
    }

    public static float aspectRatioOrDefault(float defaultAspect, VideoController vc) {
        // The default applies only when vc is null; otherwise the controller's ratio is returned
        // as is.
        return vc != null ? vc.getAspectRatio() : defaultAspect;
    }

    public static void loadIcon(Context context, ImageView iconView, NativeAd.Image icon) {
        if (Utils.isContextInvalid(context)) {
            return;
        }

        if (icon == null) {
            return;
        }

        final RequestManager rm = Glide.with(context);
        final Uri uri = icon.getUri();

        // Remote URIs go through Glide; otherwise the view's pending request is cleared first so
        // it cannot later overwrite the icon's own drawable.
        if (!Utils.isEmptyUri(uri) && Utils.isRemoteUri(uri)) {
            rm.load(uri).into(iconView);
        } else {
            rm.clear(iconView);

            Drawable drawable = icon.getDrawable();
            iconView.setImageDrawable(drawable);
        }
    }

    public static void loadImage(Context context, MirrorImageViewContainer imageView, NativeAd.Image image, View bgView, VideoController vc, boolean isFacebook, boolean potrait) {
        if (Utils.isContextInvalid(context)) {
            return;
        }

        final RequestManager rm = Glide.with(context);

        // Views are reused across ads, so earlier requests on the container and its image view,
        // and the old blur, are cleared first, even when no image is then available.
        rm.clear(imageView);
        imageView.setBitmapBlur(null);
        rm.clear(imageView.getImageView());

        // vc must not be null: its aspect ratio and video flag are read directly.
        float aspect = vc.getAspectRatio();
        final boolean showVideo = vc.hasVideoContent() && !isFacebook;
        // Video sizing is used only for non-Facebook ads with video and a ratio strictly between
        // 0.2 and 5. Example: 1.78 qualifies; 6 or NaN falls back to loading the still image.
        final boolean aspectGood = showVideo
                && !Float.isNaN(aspect)
                && (aspect > 0.2 && aspect < 5.0f);

        if(image == null) {
            new StringBuilder("no image: ").append(image).append(" vc.hasVideoContent()=").append(vc.hasVideoContent())
                    .append(" !forceShowStaticImage=").append(!isFacebook).append("; aspect=").append(aspect)
                    .append("; correctAspect=").append(aspectGood);
            return;
        }

        final Uri uri = image.getUri();

        // Only non-empty remote URIs are loaded.
        if (Utils.isEmptyUri(uri) || !Utils.isRemoteUri(uri)) {
            new StringBuilder("no image: ").append(image).append(" vc.hasVideoContent()=").append(vc.hasVideoContent())
                    .append(" !forceShowStaticImage=").append(!isFacebook).append("; aspect=").append(aspect)
                    .append("; correctAspect=").append(aspectGood);
            return;
        }

        new StringBuilder("load: ").append(uri).append(" vc.hasVideoContent()=").append(vc.hasVideoContent())
                .append(" !forceShowStaticImage=").append(!isFacebook).append("; aspect=").append(aspect)
                .append("; correctAspect=").append(aspectGood);

        // Requests are capped to a square of the screen's shorter side, divided by the portrait
        // column count when potrait is true. Example: 1080 with 2 columns gives 540.
        final int shortSide = DisplayDimension.shorterSide / (potrait ? context.getResources().getInteger(R.integer.portrait_col_num) : 1);

        if (aspectGood) {
            // Height is 1000 divided by the aspect, so 1.6 gives 1000 × 625; in this branch the
            // still image is not loaded into the image view.
            imageView.setImageSize(1000, (int) (1000 / vc.getAspectRatio()), showVideo);
        }
        else {
            rm.asBitmap().load(uri)
                    .override(shortSide, shortSide)
                    .listener(new AdMobUtils$1(uri, context, imageView, showVideo))
                    .into(imageView.getImageView());
        }

        // The palette target is bound to the container's parent view but colours bgView.
        if (bgView != null) {
            rm.asBitmap().load(uri).override(shortSide, shortSide)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new AdMobUtils.PaletteTransformation())
                    .into(new AdMobUtils$2((View) imageView.getParent(), context, bgView));
        }

        // The backdrop comes from a 100 × 100 request whose transformed result is cached on disk.
        rm.asBitmap().load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(100, 100)
                .transform(new BlurTransformation())
                .into(new AdMobUtils$3(imageView, context, imageView));

    }

    // Reduces the image to a single pixel holding its palette colour
    static class PaletteTransformation implements Transformation<Bitmap> {
        /**
         * Key bytes for Glide's disk cache; equals, hashCode and this key all treat every instance
         * as the same transformation, which fits because it holds no state.
         */
        private static final byte[] idBytes = "PaletteTransformation.com.norvenia.photolab.ads.cells".getBytes(CHARSET);

        PaletteTransformation() {
        }

        @NonNull
        @Override
        public final Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int ignore1, int ignore2) {
            Palette palette = Palette.from(resource.get()).generate();
            // Fallback chain: VIBRANT, else DARK_VIBRANT, else MUTED, else the fixed default, so
            // the pixel holds the first colour the palette provides.
            int vibrantColor = palette.getColorForTarget(Target.MUTED, -24576);
            int bgColor = palette.getColorForTarget(Target.DARK_VIBRANT, vibrantColor);
            int actionColor = palette.getColorForTarget(Target.VIBRANT, bgColor);
            BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
            // A 1 × 1 bitmap is taken from Glide's pool when one is available, otherwise created,
            // and returned as a pool-backed resource.
            Bitmap outBitmap = bitmapPool.get(1, 1, Bitmap.Config.ARGB_8888);
            if (outBitmap == null) {
                outBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            outBitmap.setPixel(0, 0, actionColor);
            return BitmapResource.obtain(outBitmap, bitmapPool);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof AdMobUtils.PaletteTransformation;
        }

        @Override
        public int hashCode() {
            return "PaletteTransformation.com.norvenia.photolab.ads.cells".hashCode();
        }

        @Override
        public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(idBytes);
        }
    }
}
