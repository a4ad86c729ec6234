package com.norvenia.photolab.adapters.groups;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.client.CompositionAPI$Doc;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Settings$BadgeKind;
import com.norvenia.photolab.utils.GetRequestTarget;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.GlideUtils$ScaleTypeRequestListener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Effect or document tile. A long press crossfades to the original image in overlayImage;
 * releasing fades the result back in.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TypedContentAdapter$FxDocItemHolder extends TypedContentAdapter$ItemHolder {
    /**
     * pendingId equal to itemId, set by markPending, stops bind and result loads from fading the
     * image back to full alpha.
     */
    long itemId;
    long pendingId;
    boolean hasSound;
    private int imageWidth;
    private int imageHeight;
    private Uri resultUri;
    private Uri originalUri;
    private final Interpolator interpolator = new LinearOutSlowInInterpolator();
    private final long animDuration;
    public final ProportionalFrameLayout imageContainer;
    public final ImageView image;
    public final ImageView overlayImage;
    public final ProgressBar progressBar;
    public final ImageView iconView;
    private int placeholderRes;
    private AnimationDrawable placeholderAnimation;
    public boolean loaded;
    public final TextView titleView;
    public final ImageView soundControl;
    final TypedContentAdapter parentAdapter;
    // Releasing the press switches back to the result image
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (Utils.shouldIgnoreClick(view)) {
                return false;
            } else {
                // 1, 3 and 4 are ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE. Each falls through
                // to return false, so click and long-click detection still get the event.
                switch(event.getAction()) {
                    case 1:
                    case 3:
                    case 4:
                        loadImage(false);
                    default:
                        return false;
                }
            }
        }
    };
    // A long press shows the original image
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (Utils.shouldIgnoreClick(v)) {
                return false;
            } else {
                // Resetting pendingId lets the later result load fade the image back in: -1 never
                // equals a real itemId.
                pendingId = -1L;
                loadImage(true);
                return true;
            }
        }
    };

    public TypedContentAdapter$FxDocItemHolder(TypedContentAdapter adapter, @NonNull LayoutInflater inflater, ViewGroup parent) {
        super(adapter, inflater.inflate(R.layout.item_fx_doc, parent, false));
        this.parentAdapter = adapter;
        View v = this.itemView;
        Resources res = adapter.context.getResources();
        this.placeholderAnimation = (AnimationDrawable)res.getDrawable(R.drawable.rect_anim_placeholder);
        this.imageContainer = (ProportionalFrameLayout)v.findViewById(R.id.image_container);
        this.image = (ImageView)v.findViewById(R.id.image_collage);
        this.overlayImage = (ImageView)v.findViewById(R.id.image_collage_overlay);
        this.progressBar = (ProgressBar)v.findViewById(android.R.id.progress);
        this.iconView = (ImageView)v.findViewById(android.R.id.icon);
        this.soundControl = (ImageView)v.findViewById(R.id.btn_sound_control);
        this.titleView = (TextView)v.findViewById(android.R.id.title);
        this.imageContainer.setOnClickListener(this);
        // The sound button only adjusts sound state, then forwards as a click on the image
        // container, so item clicks behave the same.
        this.soundControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.shouldIgnoreClick(v)) {
                    return;
                }
                if (!NewPhotoChooserActivity.isSoundEnabled()) {
                    NewPhotoChooserActivity.updateKeyboardMenu();
                }
                imageContainer.performClick();
            }
        });
        this.animDuration = res.getInteger(R.integer.effect_long_press_transition_duration_millis);
    }

    @Override
    public void onClick(View view) {
        if (!Utils.shouldIgnoreClick(view)) {
            if (parentAdapter.itemClickListener != null) {
                parentAdapter.itemClickListener.onItemClick(this, view);
            }

        }
    }

    /**
     * Call before a new bind of the same item to keep its current image alpha instead of resetting
     * it to 1.
     */
    public void markPending() {
        this.pendingId = this.itemId;
    }

    public void loadPreview() {
        this.loadImage(false);
    }

    @Override
    public void bind(@NonNull TypedContent item, int position) {
        int bg = 0;

        boolean markDeleted;
        TemplateIcons icons;
        String info;
        String url;
        String originalUrl;
        boolean isPro;
        boolean isNew;
        float resultAspect;
        if (item instanceof DocModel) {
            CompositionAPI$Doc doc = ((DocModel) item).doc;
            resultAspect = doc.getResultAspect();
            url = doc.resultUrl;
            originalUrl = doc.contentPreview != null ? doc.contentPreview.url : null;
            markDeleted = doc.markDeleted;
            isPro = doc.isPro;
            isNew = false;
            info = null;
            icons = doc;
            hasSound = doc.hasSound;
        }else {
            if (!(item instanceof TemplateModel)) {
                return;
            }

            // Composition styling, meaning result aspect, result URL, original URL and placeholder
            // background, applies to CompositionModel or, with the original template style
            // setting, to any template with a result URL.
            TemplateModel template = (TemplateModel) item;
            boolean compositionModel = template instanceof CompositionModel
                    || Settings.withOriginalTemplateStyle(parentAdapter.context) && !Utils.isTextEmpty(template.resultUrl);

            icons = template;
            if (compositionModel) {
                bg = parentAdapter.placeholderColor;
            } else {
                // These two ids get fixed title backgrounds instead of the placeholder color.
                if (item.id == 1329) {
                    bg = Color.rgb(10, 68, 118);
                } else if (item.id == 1328) {
                    bg = Color.BLACK;
                } else {
                    bg = parentAdapter.placeholderColor;
                }
            }
            info = LocalizedString.getLocalized(parentAdapter.context, template.title);
            resultAspect = compositionModel ? Utils.validateScale(template.resultAspect) : 1f;
            url = compositionModel ? template.resultUrl : template.preview;
            originalUrl = compositionModel ? template.originalUrl : null;
            isPro = template.isPro;
            isNew = template.isNew;
            markDeleted = false;
            hasSound = false;
        }
        // Both listeners are set only when an original exists. Passing null clears them from a
        // recycled holder.
        imageContainer.setOnTouchListener(Utils.isTextEmpty(originalUrl) ? null : touchListener);
        imageContainer.setOnLongClickListener(Utils.isTextEmpty(originalUrl) ? null : longClickListener);

        // Compact titles or an empty title hide the title and switch to the group placeholder.
        if (parentAdapter.compactTitles || Utils.isTextEmpty(info)) {
            placeholderRes = R.drawable.tmp_group_preview_default;
            titleView.setVisibility(View.GONE);
        } else {
            placeholderRes = R.drawable.tmp_effect_preview_default;
            titleView.setText(info);
            titleView.setVisibility(View.VISIBLE);
            Drawable drawable = titleView.getBackground();
            // The background is reset only when it is not already that ColorDrawable color.
            if (!(drawable instanceof ColorDrawable) || ((ColorDrawable) drawable).getColor() != bg) {
                titleView.setBackgroundColor(bg);
            }
        }

        Utils.clearTransitionName(image);
        itemId = item.id;
        // Deleted documents stay in the grid at 10% opacity.
        imageContainer.setAlpha(markDeleted ? 0.1f : 1f);
        soundControl.setVisibility(View.GONE);
        // The container takes the wider of the adapter ratio and the result aspect.
        // Non-composition templates use 1.
        imageContainer.setRatio(Math.max(parentAdapter.aspectRatio, resultAspect));
        imageWidth = parentAdapter.itemWidth;
        // With itemWidth 300 and resultAspect 0.75 the height is 400.
        imageHeight = (int)(parentAdapter.itemWidth / resultAspect);
        // Empty URLs become Uri.EMPTY. loadImage compares against that constant to fall back from
        // the original to the result.
        resultUri = (url != null && !TextUtils.isEmpty(url)) ? Uri.parse(url) : Uri.EMPTY;
        originalUri = !TextUtils.isEmpty(originalUrl) ? Uri.parse(originalUrl) : Uri.EMPTY;
        if (pendingId != itemId) {
            image.setAlpha(1f);
        }
        overlayImage.setAlpha(0f);

        parentAdapter.glide.clear(overlayImage);

        // With the adapter's enabled flag set, bind loads the original into the overlay instead of
        // the result.
        loadImage(parentAdapter.enabled);
        Utils.updateIcons(itemView, icons, true);

        // NEW wins over PRO. PRO shows only when the app is unlocked, while NEW always shows.
        boolean showBadge = isPro && Utils.ensureUnlockedInApp(parentAdapter.context)
                || isNew;
        parentAdapter.glide.clear(iconView);
        if (showBadge) {
            Settings.loadBadge(parentAdapter.context, iconView, isNew ? Settings$BadgeKind.NEW : Settings$BadgeKind.PRO);
        }
        iconView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
    }

    void loadImage(final boolean highResolution) {
        // Going back to the result drops the overlay's current request, according to its e()
        // check, before loading.
        if (!highResolution) {
            Request request = new GetRequestTarget(overlayImage).getRequest();
            if (request != null && !request.e()) {
                parentAdapter.glide.clear(overlayImage);
            }
        }
        final ImageView imageView = highResolution ? overlayImage : image;
        // A missing original falls back to the result URI, so a long press then reloads the result
        // into the overlay.
        final Uri uri = highResolution && originalUri != Uri.EMPTY ? originalUri : resultUri;

        final boolean animated = FileExtension.isGif(FileExtension.getExtension(uri));

        loaded = false;
        progressBar.setVisibility(View.VISIBLE);

        // The animated placeholder and center crop apply only to the result. The original has no
        // placeholder and fits inside the tile.
        final Drawable placeholder = highResolution ? null : placeholderAnimation;
        GlideUtils$ScaleTypeRequestListener scaleTypeListener = highResolution ? GlideUtils$ScaleTypeRequestListener.FIT_CENTER : GlideUtils$ScaleTypeRequestListener.CENTER_CROP;
        imageView.setScaleType(highResolution ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (!animated) {

            parentAdapter.glide.e()
                    .load(uri)
                    .a(placeholder)
                    .b(placeholderRes)
                    .diskCacheStrategy(DiskCacheStrategy.c)
                    .j()
                    .override(parentAdapter.columnWidth, parentAdapter.columnWidth)
                    .a(scaleTypeListener)
                    .b(new RequestListener<Drawable>() {
                        @Override
                        public boolean a(Drawable resource, Object model, Target<Drawable> target) {
                            // A dead context skips all view updates. Returning false still lets
                            // Glide finish as usual.
                            if (Utils.isContextDead(parentAdapter.context)) {
                                return false;
                            }

                            // The transition name is set only for result loads that produced a
                            // drawable.
                            if (!highResolution && resource != null) {
                                Utils.setGeneratedTransitionName(image, itemId);
                            }

                            if (highResolution) {
                                animateAlpha(image, 0f);
                                animateAlpha(overlayImage, 1f);
                            } else {
                                loaded = true;
                                animateAlpha(overlayImage, 0f);
                                // Result loaded: mark loaded, hide the overlay, and restore the
                                // image unless markPending holds it.
                                if (pendingId != itemId) {
                                    animateAlpha(image, 1f);
                                }
                                if(hasSound) {
                                    soundControl.setVisibility(View.VISIBLE);
                                }
                            }

                            // The last argument is true for result loads and false for original
                            // loads.
                            if (parentAdapter.imageLoadedCallback != null) {
                                parentAdapter.imageLoadedCallback.onImageLoaded(TypedContentAdapter$FxDocItemHolder.this, itemId, !highResolution);
                            }

                            progressBar.setVisibility(View.GONE);
                            return false;  // let glide handle assigning the drawable to the target
                        }

                        @Override
                        public boolean a(GlideException e,
                                         Object model,
                                         Target<Drawable> target) {
                            // This overload gets the GlideException, so it is the failure path.
                            // Returning true on a dead context keeps Glide from touching the
                            // target.
                            if (Utils.isContextDead(parentAdapter.context)) {
                                return true;
                            }
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(imageView);

        } else {

            // GIFs use a custom target and skip the columnWidth override, so setResource must
            // assign the drawable itself.
            parentAdapter.glide.as(GifDrawable.class)
                    .load(uri)
                    .a(placeholder)
                    .b(placeholderRes)
                    .diskCacheStrategy(DiskCacheStrategy.c)
                    .a(scaleTypeListener)
                    .into(new ImageViewTarget<GifDrawable>(imageView) {
                        @Override
                        public void setResource(GifDrawable resource) {
                            if (Utils.isContextDead(parentAdapter.context)) {
                                return;
                            }

                            if (!highResolution && resource != null) {
                                Utils.setGeneratedTransitionName(image, itemId);
                            }

                            if (highResolution) {
                                animateAlpha(image, 0f);
                                animateAlpha(overlayImage, 1f);
                            } else {
                                loaded = true;
                                animateAlpha(overlayImage, 0f);
                                if (pendingId != itemId) {
                                    animateAlpha(image, 1f);
                                }
                                if (hasSound) {
                                    soundControl.setVisibility(View.VISIBLE);
                                }
                            }

                            if (parentAdapter.imageLoadedCallback != null) {
                                parentAdapter.imageLoadedCallback.onImageLoaded(TypedContentAdapter$FxDocItemHolder.this, itemId, !highResolution);
                            }

                            progressBar.setVisibility(View.GONE);
                            // The drawable is set after the alpha animations start, then
                            // finishImageLoad is called on the same view.
                            this.view.setImageDrawable(resource);
                            GlideUtils.finishImageLoad(this.view);
                        }

                        @Override
                        public void c(Drawable placeholder) {
                            // Keeps the base handling and only hides the progress bar, unless the
                            // context is dead.
                            super.c(placeholder);
                            if (Utils.isContextDead(parentAdapter.context)) {
                                return;
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }

        // Started on every load. Loads of the original pass no placeholder, so there it is not
        // shown.
        this.placeholderAnimation.start();
    }

    /**
     * Clearing first stops a running view animation, and a view already at the target alpha is
     * left alone.
     */
    private void animateAlpha(View view, float alpha) {
        view.clearAnimation();

        if (view.getAlpha() == alpha) {
            return;
        }

        view.animate().alpha(alpha)
                .setDuration(animDuration)
                .setInterpolator(interpolator)
                .start();
    }
}
