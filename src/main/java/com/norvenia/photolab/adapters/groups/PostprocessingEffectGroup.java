/*
 * Lists postprocessing effect templates as thumbnail tiles with badges and a selection state.
 * setTemplates swaps the list and notifies the group. Binding stores the template on its holder,
 * loads a still or animated thumbnail with Glide and sizes the tile from the thumbnail's aspect.
 * Selection is drawn by ItemHolder.setChecked, which reads that stored model, the group's
 * showProgress flag and the multiTemplateIds set, so it relies on bind having run for the current
 * template. Clicks go from each tile straight to the listener given at construction.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;

public class PostprocessingEffectGroup extends GroupAdapter {

    private static final String TAG = Utils.getTag(PostprocessingEffectGroup.class);

    /**
     * legacyIds of templates that show the secondary icon while unselected and, for
     * multi-templates, the edit button while selected.
     */
    final Set<String> multiTemplateIds;

    /**
     * Read by setChecked to decide whether a selected tile shows its progress spinner.
     */
    public boolean showProgress;
    public PostprocessingEffectGroup.OnBindedCallback bindedCallback;
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final RequestManager requestManager;
    protected final int itemSize;
    private OnItemClickListener itemClickListener;
    private List<TemplateModel> templates;

    public PostprocessingEffectGroup(Context context, OnItemClickListener listener) {
        this(context, Collections.<String>emptySet(), listener);
    }

    public PostprocessingEffectGroup(Context context, Set<String> multiTemplateIds, OnItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);

        // Square pixel size used to downscale still thumbnails.
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);

        this.multiTemplateIds = multiTemplateIds;

        this.itemClickListener = listener;

        this.selectionChanged = true;
        setHasStableIds(true);
    }

    public void setTemplates(List<TemplateModel> templates) {
        this.templates = templates;
        // When notifyGroupChanged reports false, the adapter falls back to a full data set
        // refresh.
        if (!notifyGroupChanged()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public String getGroupTag() {
        return TAG;
    }

    @Override
    public Object getItem(int position) {
        return getTemplateAt(position);
    }

    @Override
    public int getItemCount() {
        return Utils.isEmpty(templates) ? 0 : templates.size();
    }

    @Override
    public boolean isItemValid(int position) {
        return position >=0 && position < getItemCount();
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        TemplateModel t = getTemplateAt(position);
        // Ids come from the legacyId hash, so they follow the template rather than its position; a
        // position with no template gets -1.
        return t == null ? -1L : t.legacyId.hashCode();
    }

    public TemplateModel getTemplateAt(int position) {
        return isItemValid(position) && templates != null ? templates.get(position) : null;
    }

    /**
     * Matches by equals and returns the first hit, or -1 when nothing matches or no list is set.
     */
    public final int indexOf(TemplateModel template) {
        if (templates == null) return -1;

        int i = 0;
        for (TypedContent t : templates) {
            if (template.equals(t)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PostprocessingEffectGroup.ItemHolder holder = (PostprocessingEffectGroup.ItemHolder) viewHolder;

        bindItemHolder(holder, position);
    }

    public PostprocessingEffectGroup.ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.postprocessing_effect_item, parent, false);

        return new PostprocessingEffectGroup.ItemHolder(this, view, itemClickListener);
    }

    public void bindItemHolder(PostprocessingEffectGroup.ItemHolder holder, int position) {
        if(!isItemValid(position)) {
            return;
        }

        TemplateModel template = templates.get(position);
        // Kept on the holder so setChecked can decide the secondary icon and edit button for this
        // template.
        holder.model = template;
        Utils.bindTemplateId(holder.image, template.id);
        if (bindedCallback != null) {
            bindedCallback.onBound(template.legacyId);
        }

        // New wins over pro: a template that is both new and pro shows the new label and color,
        // and a pro-only template shows a badge only when the pro badge setting is on.
        final boolean showBudge = (Utils.isProBadgeEnabled(context) && template.isPro) || template.isNew;
        holder.badge.setVisibility(showBudge ? View.VISIBLE : View.GONE);
        if (showBudge) {
            holder.badge.setText(template.isNew ? R.string.badge_new : R.string.badge_pro);
            holder.badge.setBackgroundColor(CompatibilityHelper.getColor(context, template.isNew ? R.color.postprocessing_new_color : R.color.postprocessing_pro_color));
        }

        Utils.bindTemplate(holder.itemView, template, true);

        String thumbUrl = template.getThumbnailUrl(context);
        Uri thumbUri = Utils.toUri(thumbUrl);
        // The gif choice rests on the URL's file extension alone.
        boolean isGif = FileExtension.isGif(FileExtension.getExtensionFromUrl(thumbUrl));

        // Tile height follows the thumbnail's aspect ratio.
        holder.frame.setRatio(template.getThumbnailAspect(thumbUrl));

        // Cancels any load still bound to this recycled view, so an older template's thumbnail
        // cannot land on it.
        requestManager.clear(holder.image);

        if (!isGif) {
            // Still images are decoded at most itemSize by itemSize with no transformation, and
            // the error placeholder shows on failure.
            requestManager
                    .asBitmap()
                    .load(thumbUri)
                    .apply(Utils.getContextRequestOption(context))
                    .apply(Utils.getDefaultRequestOption())
                    .dontTransform()
                    .error(R.drawable.image_error_placeholder)
                    .override(itemSize, itemSize)
                    .into(holder.image);
        } else {
            requestManager
                    .as(GifDrawable.class)
                    .load(thumbUri)
                    .apply(Utils.getDefaultRequestOption())
                    .error(R.drawable.image_error_placeholder)
                    .into(new ImageViewTarget<GifDrawable>(holder.image) {
                            // Skips setting the drawable once the context is destroyed, so a late
                            // gif load does not touch a finished screen.
                            @Override
                            public final void setResource(GifDrawable resource) {
                                ImageView view = (ImageView) this.view;
                                if (!Utils.isContextDestroyed(PostprocessingEffectGroup.this.context)) {
                                    view.setImageDrawable(resource);
                                    GlideUtils.afterDrawableSet(view);
                                }
                            }
                        }
                    );
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final ImageView image;
        public final StatedTextView badge;
        public final View secondaryIcon;
        public final View editButton;
        final ProportionalFrameLayout frame;
        public TemplateModel model;
        final PostprocessingEffectGroup group;
        private final ProgressBar progress;

        public ItemHolder(PostprocessingEffectGroup group, View itemView, final OnItemClickListener listener) {
            super(itemView);
            this.group = group;

            Context context = itemView.getContext();

            // The inflated item's root is the proportional frame that carries both the ratio and
            // the checked state.
            frame = (ProportionalFrameLayout) itemView;
            image = itemView.findViewById(android.R.id.icon);
            badge = itemView.findViewById(android.R.id.text1);
            progress = itemView.findViewById(android.R.id.progress);

            Drawable indeterminateDrawable = progress.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                // Tints the spinner with the processing progress color.
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
            }

            secondaryIcon = itemView.findViewById(android.R.id.icon2);
            editButton = itemView.findViewById(android.R.id.edit);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(ItemHolder.this, view);
                }
            });
        }

        @Override
        public final void setChecked(boolean checked) {
            frame.setChecked(checked);
            badge.setChecked(checked);

            // The spinner shows only on a selected tile, when the group asks for progress and the
            // utility allows it; visibility is written only when it actually changes.
            final boolean show = checked && group.showProgress && Utils.isProgressAllowed(group.context);
            final int visibility = show ? View.VISIBLE : View.GONE;
            if (visibility != progress.getVisibility()) {
                progress.setVisibility(visibility);
            }

            // For example, a template whose legacyId is in multiTemplateIds shows the secondary
            // icon while unselected. Once selected, the icon hides, and the edit button appears
            // instead if the template is a multi-template. A holder with no model shows neither.
            final boolean showIcon = !checked && model != null
                    && ((PostprocessingEffectGroup) group).multiTemplateIds.contains(model.legacyId);

            secondaryIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);

            final boolean showEditButton = checked && model != null && model.isMultiTemplate()
                    && ((PostprocessingEffectGroup) group).multiTemplateIds.contains(model.legacyId);
            editButton.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnBindedCallback {
        void onBound(String template);
    }
}
