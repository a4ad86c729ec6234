package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.stickers.utils.FileExtension;
import pl.droidsonroids.gif.GifDrawable;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.GetRequestTarget;
import com.norvenia.photolab.utils.GlideUtils;
import android.widget.FrameLayout;
import com.norvenia.photolab.ads.AdScrollHolder;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.controls.statedview.StatedView;
import androidx.annotation.LayoutRes;
import androidx.core.util.Pair;

public class TypedContentAdapter extends GroupAdapter implements AdCellFetcher.AdListener {

    boolean enabled;

    private static final String TAG = Utils.getShortTag(TypedContentAdapter.class);
    private List<TypedContent> contents;
    final AdCellHolder.Layout adLayout;
    SparseIntArray adPositions = new SparseIntArray();
    private Map<AdSource, Integer> adCounts = new HashMap<>();
    protected final Context context;
    protected final RequestManager glide;
    protected final LayoutInflater inflater;
    protected final float aspectRatio;
    final int placeholderColor;
    final int columnWidth;
    protected final int itemWidth;

    protected OnItemClickListener itemClickListener;
    AdCellFetcher adFetcher;
    int visibleAdPosition;
    public boolean compactTitles;

    public TypedContentAdapter(@NonNull Context context, int itemWidth, AdCellFetcher adFetcher, int visibleAdPosition, float aspectRatio, AdCellHolder.Layout layout) {
        this.glide = Glide.with(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.columnWidth = itemWidth;
        this.placeholderColor = ContextCompat.getColor(context, R.color.effect_name_bg);
        this.adFetcher = adFetcher;
        if (this.adFetcher != null) {
            this.adFetcher.listeners.add(this);
        }
        this.visibleAdPosition = visibleAdPosition;
        this.adLayout = layout;
        this.itemWidth = itemWidth;
        this.aspectRatio = aspectRatio;
        setHasStableIds(true);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    // Section codes: 0 templates, 1 categories, 2 ad cells, 3 ad scrolls, 4 links, 5 docs
    @Override
    public final char getItemSection(int position) {
        TypedContent item = getContent(position);

        if (item instanceof AdScrollModel) {
            return '\u0003';
        } else if (item instanceof AdModel) {
            return '\u0002';
        } else if (item instanceof LinkModel) {
            return '\u0004';
        } else if (item instanceof DocModel) {
            return '\u0005';
        } else if (item instanceof CategoryModel) {
            return '\u0001';
        }

        return '\0';
    }

    @Override
    public final Object getItem(int position) {
        return getContent(position);
    }

    @Override
    public final Context getContext() {
        return context;
    }

    public final void setPaused(boolean paused) {
        if (enabled == paused) {
            return;
        }
        this.enabled = paused;
    }

    public final void setContents(List<TypedContent> contents) {
        this.contents = contents;

        if (Utils.ensureUnlocked(context) && this.contents != null) {
            adPositions.clear();
            adCounts.clear();
            for (int i = 0; i < this.contents.size(); i++) {
                if (this.contents.get(i) instanceof AdModel) {
                    AdSource adSource = ((AdModel) this.contents.get(i)).adSource;
                    Integer uses = adCounts.get(adSource);
                    uses = uses == null ? 1 : (uses + 1);
                    adCounts.put(adSource, uses);
                    adPositions.put(i, uses - 1);
                }
            }

            AdCellFetcher fetcher = AdCellFetcher.getOrCreateInstance(context);

            Map<AdSource, Integer> maxPerSource = adCounts;
            if (!maxPerSource.isEmpty()) {
                for (AdSource adSource : maxPerSource.keySet()) {
                    Integer oldMax = fetcher.maxPerSource.get(adSource);
                    Integer max = maxPerSource.get(adSource);
                    fetcher.maxPerSource.put(adSource, Math.max(oldMax == null ? 0 : oldMax, max == null ? 0 : max));
                }
            }
        }
        notifyGroupChanged();
    }

    @Override
    public int getItemCount() {
        return contents == null ? 0 : contents.size();
    }

    public final TypedContent getContent(int position) {
        return (position < 0 || position >= getItemCount()) ? null : contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        final TypedContent content = getContent(position);
        return content != null ? content.id : super.getItemId(position);
    }

    public final void syncAdFetcher() {
        AdCellFetcher.getOrCreateInstance(context).currentPosition = visibleAdPosition;
    }

    public final void refreshAds() {
        if (this.contents == null) {
            return;
        }
        try {
            for (int i = 0; i < this.contents.size(); i++) {
                if (!(this.contents.get(i) instanceof AdModel)) {
                    continue;
                }
                if (!notifyGroupItemChanged(i)) {
                    notifyItemChanged(i);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void detachAdapter(GroupRecyclerViewAdapter parent) {
        super.detachAdapter(parent);
        if (adFetcher != null) {
            adFetcher.listeners.remove(this);
        }
    }

    @Override
    public final void onAdsUpdated() {
        refreshAds();
    }

    public TypedContentAdapter.OnImageLoadedCallback imageLoadedCallback;
    public TypedContentAdapter.OnBindedCallback bindedCallback;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        char section = (char) type;
        final boolean portrait = AdCellHolder.Layout.PORTRAIT == adLayout;
        final boolean square = AdCellHolder.Layout.SQUARE == adLayout;
        if (section == '\u0005' || section == '\0') {
            return new TypedContentAdapter.FxDocItemHolder(this, inflater, parent);
        } else if (section == '\u0003') {
            boolean fillWidth = square;
            return new TypedContentAdapter.AdScrollItemHolder(this, inflater, parent, fillWidth);
        } else if (section == '\u0002') {
            int layout = R.layout.ad_effects_item;
            if (square) {
                layout = R.layout.ad_effects_item;
            } else if (portrait) {
                layout = R.layout.ad_port_item;
            } else if (this.adLayout == AdCellHolder.Layout.COMBO) {
                layout = R.layout.ad_combo_item;
            }
            return new TypedContentAdapter.AdItemHolder(this, inflater, parent, adLayout, layout);
        } else if (section == '\u0004') {
            return new TypedContentAdapter.LinkItemHolder(this, inflater, parent, this.adLayout);
        } else if (section == '\u0001') {
            return new TypedContentAdapter.CategoryItemHolder(this, inflater, parent);
        } else {
            return new TypedContentAdapter.FxDocItemHolder(this, inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypedContentAdapter.ItemHolder contentHolder = (TypedContentAdapter.ItemHolder) holder;
        TypedContent content = getContent(position);
        if ((content instanceof TemplateModel || content instanceof DocModel) && contentHolder instanceof TypedContentAdapter.FxDocItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof CategoryModel && contentHolder instanceof TypedContentAdapter.CategoryItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof AdScrollModel && contentHolder instanceof TypedContentAdapter.AdScrollItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof AdModel && contentHolder instanceof TypedContentAdapter.AdItemHolder) {
            contentHolder.bind(content, position);
        }
        if (content instanceof LinkModel && contentHolder instanceof TypedContentAdapter.LinkItemHolder) {
            contentHolder.bind(content, position);
        }
        if (this.bindedCallback != null && content instanceof TemplateModel) {
            this.bindedCallback.onBinded(((TemplateModel) content).legacyId);
        }
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Link tile with a localized title and a static or GIF preview.
     */
    public static class LinkItemHolder extends TypedContentAdapter.ItemHolder {
        public final ImageView imageView;
        public final TextView titleView;
        final TypedContentAdapter parentAdapter;

        public LinkItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent, AdCellHolder.Layout layout) {
            // SQUARE and PORTRAIT have their own layouts. Every other layout, COMBO included, uses the
            // combo layout.
            super(adapter, inflater.inflate(layout == AdCellHolder.Layout.SQUARE ? R.layout.link_item_square : layout == AdCellHolder.Layout.PORTRAIT ? R.layout.link_item_port : R.layout.link_item_combo, parent, false));
            this.parentAdapter = adapter;
            View v = this.itemView;
            this.titleView = v.findViewById(android.R.id.title);
            this.imageView = v.findViewById(android.R.id.primary);
        }

        @Override
        public void onClick(View view) {
            if (parentAdapter.itemClickListener != null) {
                parentAdapter.itemClickListener.onItemClick(this, view);
            }
        }

        @Override
        public void bind(@NonNull TypedContent item, int position) {
            LinkModel linkModel = (LinkModel)item;

            String title = LocalizedString.getLocalized(this.parentAdapter.context, linkModel.title);
            this.titleView.setText(title);
            // INVISIBLE rather than GONE keeps the title's space, so tiles with and without titles
            // line up.
            this.titleView.setVisibility(Utils.isTextEmpty(title) ? View.INVISIBLE : View.VISIBLE);

            Uri preview = Utils.parseUri(linkModel.preview);
            // GIF detection uses the URL extension only. GIFs load without the columnWidth override or
            // preview options.
            boolean animated = FileExtension.isGif(FileExtension.getExtensionFromUrl(linkModel.preview));

            // Clearing first stops a recycled holder from receiving an earlier link's image.
            this.parentAdapter.glide.clear(this.imageView);
            if (!animated) {

                this.parentAdapter.glide.asBitmap()
                        .load(preview)
                        .apply(Utils.getPreviewOptions(this.parentAdapter.context))
                        .override(this.parentAdapter.columnWidth, this.parentAdapter.columnWidth)
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .into(this.imageView);

            } else {
                this.parentAdapter.glide.as(GifDrawable.class)
                        .load(preview)
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .into(this.imageView);

            }
        }
    }

    /**
     * Effect or document tile. A long press crossfades to the original image in overlayImage;
     * releasing fades the result back in.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class FxDocItemHolder extends TypedContentAdapter.ItemHolder {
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
                    // Each release falls through to return false, so click and long-click detection
                    // still get the event.
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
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

        public FxDocItemHolder(TypedContentAdapter adapter, @NonNull LayoutInflater inflater, ViewGroup parent) {
            super(adapter, inflater.inflate(R.layout.item_fx_doc, parent, false));
            this.parentAdapter = adapter;
            View v = this.itemView;
            Resources res = adapter.context.getResources();
            this.placeholderAnimation = (AnimationDrawable)res.getDrawable(R.drawable.rect_anim_placeholder);
            this.imageContainer = v.findViewById(R.id.image_container);
            this.image = v.findViewById(R.id.image_collage);
            this.overlayImage = v.findViewById(R.id.image_collage_overlay);
            this.progressBar = v.findViewById(android.R.id.progress);
            this.iconView = v.findViewById(android.R.id.icon);
            this.soundControl = v.findViewById(R.id.btn_sound_control);
            this.titleView = v.findViewById(android.R.id.title);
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
                        NewPhotoChooserActivity.toggleSound();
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
                CompositionAPI.Doc doc = ((DocModel) item).doc;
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
                Settings.loadBadge(parentAdapter.context, iconView, isNew ? Settings.BadgeKind.NEW : Settings.BadgeKind.PRO);
            }
            iconView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        }

        void loadImage(final boolean highResolution) {
            // Going back to the result drops the overlay's current request, unless it has already set
            // a resource, before loading.
            if (!highResolution) {
                Request request = new GetRequestTarget(overlayImage).getRequest();
                if (request != null && !request.isAnyResourceSet()) {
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
            GlideUtils.ScaleTypeRequestListener scaleTypeListener = highResolution ? GlideUtils.ScaleTypeRequestListener.FIT_CENTER : GlideUtils.ScaleTypeRequestListener.CENTER_CROP;
            imageView.setScaleType(highResolution ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            if (!animated) {

                parentAdapter.glide.asDrawable()
                        .load(uri)
                        .placeholder(placeholder)
                        .error(placeholderRes)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontTransform()
                        .override(parentAdapter.columnWidth, parentAdapter.columnWidth)
                        .listener(scaleTypeListener)
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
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
                                    parentAdapter.imageLoadedCallback.onImageLoaded(TypedContentAdapter.FxDocItemHolder.this, itemId, !highResolution);
                                }

                                progressBar.setVisibility(View.GONE);
                                return false;  // let glide handle assigning the drawable to the target
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e,
                                             Object model,
                                             Target<Drawable> target,
                                             boolean isFirstResource) {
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
                        .placeholder(placeholder)
                        .error(placeholderRes)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(scaleTypeListener)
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
                                    parentAdapter.imageLoadedCallback.onImageLoaded(TypedContentAdapter.FxDocItemHolder.this, itemId, !highResolution);
                                }

                                progressBar.setVisibility(View.GONE);
                                // The drawable is set after the alpha animations start, then
                                // finishImageLoad is called on the same view.
                                this.view.setImageDrawable(resource);
                                GlideUtils.finishImageLoad(this.view);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // Keeps the base handling and only hides the progress bar, unless the
                                // context is dead.
                                super.onLoadCleared(placeholder);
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

    /**
     * Category tile with a title, a "+N" new-item counter, an optional PRO badge and a static or GIF
     * preview.
     */
    public static class CategoryItemHolder extends TypedContentAdapter.ItemHolder {
        public final ImageView previewView;
        public final TextView countView;
        public final ImageView badgeView;
        public final TextView titleView;
        final TypedContentAdapter parentAdapter;

        public CategoryItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            super(adapter, inflater.inflate(R.layout.templ_group_item, parent, false));
            this.parentAdapter = adapter;
            View v = this.itemView;
            this.titleView = v.findViewById(android.R.id.title);
            this.countView = v.findViewById(android.R.id.text1);
            this.previewView = v.findViewById(android.R.id.primary);
            this.badgeView = v.findViewById(android.R.id.icon1);

            // A locked app hides the badge here once. bind touches the badge only when unlocked, so it
            // stays hidden.
            if (!Utils.ensureUnlockedInApp(adapter.context)) {
                badgeView.setVisibility(View.GONE);
            }

            // Every layout except PORTRAIT gets a 4dp margin on all four sides, if the inflated view
            // has margin params.
            if (adapter.adLayout != AdCellHolder.Layout.PORTRAIT) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    int margins = Utils.dpToPx(4);
                    ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(margins, margins, margins, margins);
                    v.setLayoutParams(layoutParams);
                }
            }
        }

        @Override
        public void onClick(View view) {
            if (parentAdapter.itemClickListener != null) {
                parentAdapter.itemClickListener.onItemClick(this, view);
            }
        }

        @Override
        public void bind(@NonNull TypedContent item, int position) {
            CategoryModel categoryModel = (CategoryModel)item;
            this.titleView.setText(LocalizedString.getLocalized(parentAdapter.context, categoryModel.title));
            if (Utils.ensureUnlockedInApp(parentAdapter.context)) {
                // The old badge load is cleared first, so a recycled holder cannot show a badge from
                // another category.
                parentAdapter.glide.clear(this.badgeView);
                // Only innerType "pro" gets a badge; null or any other value hides it.
                boolean showBadge = "pro".equals(categoryModel.innerType);
                if (showBadge) {
                    Settings.loadBadge(parentAdapter.context, this.badgeView, Settings.BadgeKind.PRO);
                }
                this.badgeView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
            }
            int newCount = categoryModel.newCount;
            // The text is set even when hidden. A count of 3 reads "+3"; zero or a negative count
            // hides it.
            this.countView.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
            this.countView.setText("+" + String.valueOf(newCount));
            Uri preview = Utils.parseUri(categoryModel.preview);
            // GIF-ness comes from the URL extension, not the content. GIFs load without the square
            // columnWidth override that static previews use.
            boolean animated = FileExtension.isGif(FileExtension.getExtensionFromUrl(categoryModel.preview));

            parentAdapter.glide.clear(this.previewView);
            if (!animated) {

                parentAdapter.glide.asDrawable()
                        .load(preview)
                        .error(R.drawable.tmp_group_preview_default)
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .apply(Utils.getPreviewOptions(parentAdapter.context))
                        .dontTransform()
                        .override(parentAdapter.columnWidth, parentAdapter.columnWidth)
                        .listener(GlideUtils.ScaleTypeRequestListener.CENTER_CROP)
                        .into(this.previewView);

            } else {

                parentAdapter.glide.as(GifDrawable.class)
                        .load(preview)
                        .error(R.drawable.tmp_group_preview_default)
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .listener(GlideUtils.ScaleTypeRequestListener.CENTER_CROP)
                        .into(this.previewView);
            }
        }
    }

    /**
     * Horizontal-scroll ad slot with the same three states as AdItemHolder: live scroll, progress or
     * fallback banner.
     */
    public static class AdScrollItemHolder extends TypedContentAdapter.ItemHolder {
        private final int adSize;
        public final View progressView;
        public final View primaryView;
        public final ViewGroup adContainer;
        public final boolean fillWidth;
        private final LayoutInflater inflater;
        final TypedContentAdapter parentAdapter;
        /**
         * Unlike AdItemHolder, this callback does not catch exceptions, so a failing show propagates
         * to the caller.
         */
        private final AdCellHolder.Callback adCallback = new AdCellHolder.Callback() {
            @Override
            public void onAdRemoved(int adPosition) {
                if (adPosition == parentAdapter.visibleAdPosition) {
                    showAd();
                } else {
                    showProgress();
                }
            }
        };

        public AdScrollItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent, boolean fillWidth) {
            super(adapter, inflater.inflate(R.layout.ad_scroll_item, parent, false));
            this.parentAdapter = adapter;
            this.inflater = inflater;
            this.fillWidth = fillWidth;
            View v = this.itemView;
            this.progressView = v.findViewById(android.R.id.progress);
            this.primaryView = v.findViewById(android.R.id.primary);
            this.adContainer = v.findViewById(android.R.id.content);
            // Only button1 inside the banner is clickable, and it reacts only while the banner is
            // visible.
            this.primaryView.findViewById(android.R.id.button1).setOnClickListener(this);
            // The side margins use the grid edge that matches the parent: effect grid edge when
            // filling the width, group grid edge otherwise. The same params (MATCH_PARENT both ways)
            // go to both the progress view and the banner.
            int margins = adapter.context.getResources().getDimensionPixelSize(this.fillWidth ? R.dimen.effect_grid_edge : R.dimen.group_grid_edge);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.rightMargin = margins;
            lp.leftMargin = margins;
            this.progressView.setLayoutParams(lp);
            this.primaryView.setLayoutParams(lp);
            this.adSize = AdScrollHolder.nextScrollImage();
        }

        @Override
        public void onClick(View view) {
            if (this.primaryView.getVisibility() == View.VISIBLE && parentAdapter.itemClickListener != null) {
                parentAdapter.itemClickListener.onItemClick(this, view);
            }
        }

        void showAd() {
            this.primaryView.setVisibility(View.VISIBLE);
            this.adContainer.setVisibility(View.GONE);
            this.progressView.setVisibility(View.GONE);
            AdCellHolder.loadBannerImage(parentAdapter.context, this.adSize, this.primaryView);
        }

        void showProgress() {
            this.primaryView.setVisibility(View.GONE);
            this.adContainer.setVisibility(View.GONE);
            this.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(@NonNull TypedContent item, int position) {
            final AdScrollModel ad = (AdScrollModel)item;
            AdSource adSource = ad.adSource;

            // An invalid source never reaches the fetcher and always shows the banner.
            if (!adSource.isValid()) {
                showAd();
                return;
            }

            if (parentAdapter.adFetcher == null) {
                return;
            }

            parentAdapter.adPositions.get(position);
            // Unlike single ad cells, a scroll is requested without a per-source rank.
            AdScrollHolder scroll = parentAdapter.adFetcher.obtainScrollAd(adSource, this.adContainer, parentAdapter.visibleAdPosition);

            // No scroll yet: a recorded load failure shows the banner, otherwise progress shows until
            // the ads update.
            if (scroll == null) {
                if (parentAdapter.adFetcher.hasLoadFailures(adSource)) {
                    showAd();
                } else {
                    showProgress();
                }
                return;
            }

            // The callback goes on the container tag before attaching. Any exception falls back to the
            // banner.
            try {
                this.adContainer.setTag(this.adCallback);
                scroll.attachView(this.inflater, this.adContainer, this.fillWidth, parentAdapter.visibleAdPosition);
                this.adContainer.setVisibility(View.VISIBLE);
                this.primaryView.setVisibility(View.GONE);
                this.progressView.setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
                showAd();
            }
        }
    }

    /**
     * Base holder. Each subclass casts the item in bind without checking, so callers must pair item
     * types with holder types.
     */
    public abstract static class ItemHolder extends MultiChoiceController.MultiChoiceViewHolder {
        final TypedContentAdapter adapter;

        public ItemHolder(TypedContentAdapter adapter, @NonNull View view) {
            // The root view is the selection view too. StatedView is passed only when the root is one,
            // else null.
            super(view, view, view instanceof StatedView ? (StatedView)view : null);
            this.adapter = adapter;
        }

        public abstract void bind(@NonNull TypedContent item, int position);

        @Override
        public boolean onLongClick(View view) {
            // Long presses are never consumed here.
            return false;
        }

        // Holder without multi-choice selection views
        public ItemHolder(TypedContentAdapter adapter, View view, byte marker) {
            super(view, null, null);
            this.adapter = adapter;
        }
    }

    public interface OnBindedCallback {
        /**
         * Called on every bind of a TemplateModel, including rebinds of the same item.
         */
        void onBinded(String legacyId);
    }

    public interface OnImageLoadedCallback {
        /**
         * preview is true for result-image loads and false for long-press original loads.
         */
        void onImageLoaded(RecyclerView.ViewHolder holder, long itemId, boolean preview);
    }

    /**
     * Cell for one ad slot. It shows one of three views: the live ad, a progress view, or a fallback
     * banner (primaryView). The banner is chosen once per holder, so a recycled holder keeps the same
     * banner.
     */
    public static class AdItemHolder extends TypedContentAdapter.ItemHolder {
        private final Pair<Integer, Integer> adSize;
        public final View progressView;
        public final View primaryView;
        public final ViewGroup adContainer;
        public final AdCellHolder.Layout layout;
        private final LayoutInflater inflater;
        final TypedContentAdapter parentAdapter;
        /**
         * When the fetcher removes an ad, the visible ad position falls back to the banner and other
         * positions wait behind progress.
         */
        private final AdCellHolder.Callback adCallback = new AdCellHolder.Callback() {
            @Override
            public void onAdRemoved(int adPosition) {
                try {
                    if (adPosition == parentAdapter.visibleAdPosition) {
                        showAd();
                    } else {
                        showProgress();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        public AdItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent, AdCellHolder.Layout layout, @LayoutRes int layoutId) {
            // Uses the marker constructor, so ad cells get no multi-choice selection views.
            super(adapter, inflater.inflate(layoutId, parent, false), (byte)0);
            this.parentAdapter = adapter;
            this.inflater = inflater;
            this.layout = layout;
            View v = this.itemView;
            this.progressView = v.findViewById(android.R.id.progress);
            this.primaryView = v.findViewById(android.R.id.primary);
            this.primaryView.setOnClickListener(this);
            this.adContainer = v.findViewById(android.R.id.content);
            // first is the banner image and second is a color int, used only by COMBO as the banner
            // background.
            this.adSize = this.layout == AdCellHolder.Layout.PORTRAIT ? AdCellHolder.nextCategoryBanner() : AdCellHolder.nextEffectBanner();
        }

        @Override
        public void onClick(View view) {
            // Clicks count only while the fallback banner is showing, not over a live ad or the
            // progress view.
            if (this.primaryView.getVisibility() == View.VISIBLE && parentAdapter.itemClickListener != null) {
                parentAdapter.itemClickListener.onItemClick(this, view);
            }
        }

        void showAd() {
            this.primaryView.setVisibility(View.VISIBLE);
            this.adContainer.setVisibility(View.GONE);
            this.progressView.setVisibility(View.GONE);
            if (this.layout != AdCellHolder.Layout.SQUARE) {
                if (this.layout == AdCellHolder.Layout.COMBO) {
                    this.primaryView.setBackgroundColor(this.adSize.second);
                }
            }
            AdCellHolder.loadBannerImage(parentAdapter.context, this.adSize.first, this.primaryView);
        }

        void showProgress() {
            this.primaryView.setVisibility(View.GONE);
            this.adContainer.setVisibility(View.GONE);
            this.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(@NonNull TypedContent item, int position) {
            final AdModel ad = (AdModel)item;
            AdSource adSource = ad.adSource;

            // An invalid source never asks the fetcher and always shows the banner.
            if (!adSource.isValid()) {
                showAd();
                return;
            }

            if (parentAdapter.adFetcher == null) {
                return;
            }

            // adPositions gives this ad's 0-based rank among ads of the same source. Ads of one source
            // at indices 2 and 7 get 0 and 1. An index that was never recorded reads as 0.
            AdCellHolder cell = parentAdapter.adFetcher.obtainCell(adSource, this.adContainer, parentAdapter.visibleAdPosition, parentAdapter.adPositions.get(position));

            // No cell yet: a recorded load failure shows the banner, otherwise progress shows until an
            // update rebinds.
            if (cell == null) {
                if (parentAdapter.adFetcher.hasLoadFailures(adSource)) {
                    showAd();
                } else {
                    showProgress();
                }
                return;
            }

            // The callback goes on the container tag before binding. Any failure while attaching falls
            // back to the banner.
            try {
                this.adContainer.setTag(this.adCallback);
                cell.bind(this.inflater, this.adContainer, this.layout, parentAdapter.visibleAdPosition);
                this.adContainer.setVisibility(View.VISIBLE);
                this.primaryView.setVisibility(View.GONE);
                this.progressView.setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
                showAd();
            }
        }
    }
}
