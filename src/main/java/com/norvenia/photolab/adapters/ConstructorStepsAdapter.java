/*
 * Shows a ConstructorModel's steps as thumbnail tiles, optionally followed by one extra tile at
 * index getStepsSize(), and lets the user reorder steps by dragging. Binding reads everything from
 * the shared model: step thumbnails load through Glide (GIFs as GifDrawable), and the model's
 * active, processing and error state drive each tile's number, spinner and status icon. The
 * touchCallback has to be attached to an ItemTouchHelper for dragging to work. During a drag,
 * onMove reorders the model with moveStepSoft, and clearView reports the net move to dragListener
 * once the tile is dropped. checkedPosition marks one tile and changes through setCheckedPosition
 * or a finished drag.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import pl.droidsonroids.gif.GifDrawable;

public class ConstructorStepsAdapter extends RecyclerView.Adapter {

    /**
     * Square bound, in pixels, that non-GIF thumbnails are decoded to through Glide's override.
     */
    protected final int sideSize;
    final Context context;
    /**
     * Read on every call to count, id and bind, so the item count and ids follow the model
     * directly.
     */
    public ConstructorModel model;
    public DragNDropListener dragListener;
    public OnItemClickListener itemClickListener;
    /**
     * Drag-only callback; since long-press drag is disabled, a drag begins only when startDrag is
     * called on the helper this is attached to.
     */
    public final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {

        // Adapter position where the current drag began, set in onSelectedChanged and reset to
        // NO_POSITION in clearView.
        private int dragFromPosition;

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        // No swipe flags are ever returned, so ItemTouchHelper never calls this.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        // Returns the drag flags packed into bits 16 and up, as makeMovementFlags(0, dragFlags)
        // would; zero means the tile can't be picked up.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            // A tile can be dragged only when the model is idle, there are at least two steps, the
            // tile shows a step (emptyView hidden, so not the extra tile) and it is not an
            // animated result.
            if (!model.isCurrentlyProcessing() &&
                    model.getStepsSize() > 1 &&
                    viewHolder instanceof ViewHolder &&
                    ((ViewHolder) viewHolder).emptyView.getVisibility() == View.GONE &&
                    !((ViewHolder) viewHolder).animatedResult) {
                // START and END follow layout direction, so dragging is horizontal and mirrors in
                // right-to-left layouts.
                int toStart = ItemTouchHelper.START;
                int toEnd = ItemTouchHelper.END;
                dragFlags = toStart | toEnd;
            }
            // drag directions only, no swipe
            return dragFlags << 16;
        }

        // Called repeatedly as the tile passes over others; each accepted hop reorders the model
        // and moves the view at once, so positions stay in step during the drag. Hops onto the
        // extra tile or onto an animated result are refused.
        @Override
        public boolean onMove(RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
            int adapterPosition = viewHolder == null ? RecyclerView.NO_POSITION : viewHolder.getAdapterPosition();

            if (adapterPosition != RecyclerView.NO_POSITION) {
                final int size = model.getStepsSize();
                // Positions up to size - 1 are steps; size itself is the extra tile.
                if (adapterPosition <= size - 1) {
                    int adapterPositionTarget = target == null ? RecyclerView.NO_POSITION : target.getAdapterPosition();
                    if (adapterPositionTarget != RecyclerView.NO_POSITION && adapterPositionTarget <= size - 1 &&
                            target instanceof ConstructorStepsAdapter.ViewHolder &&
                            !((ConstructorStepsAdapter.ViewHolder) target).animatedResult) {
                        if (dragListener != null) {
                            // Fires on every accepted hop, not only the first one.
                            dragListener.onDragStarted();
                        }

                        // The model order changes right away, and notifyItemMoved must follow so
                        // the RecyclerView's positions match the model's.
                        final ConstructorStep step = model.moveStepSoft(adapterPosition, adapterPositionTarget);

                        new StringBuilder("onMove ").append(adapterPosition).append(" -> ").append(adapterPositionTarget)
                                .append(" ").append(step.legacyId);
                        notifyItemMoved(adapterPosition, adapterPositionTarget);

                        return true;
                    }
                }
            }
            return false;
        }

        // At drag start, records the origin and dims the tile; viewHolder is dereferenced only in
        // the drag state, because ItemTouchHelper passes null when returning to idle.
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            final int position = viewHolder == null ? RecyclerView.NO_POSITION : viewHolder.getAdapterPosition();
            new StringBuilder("onSelectedChanged ").append(position).append(" ").append(actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragFromPosition = position;
                viewHolder.itemView.setAlpha(0.6f);
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        // Runs when the dropped tile settles, comparing the origin with the final position so a
        // drag ending where it began reports nothing. Example: dragged from 1 to 3 over two hops,
        // the listener gets onItemMoved(1, 3) once and tile 3 becomes checked.
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int position = viewHolder == null ? RecyclerView.NO_POSITION : viewHolder.getAdapterPosition();
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);

            if (dragFromPosition != RecyclerView.NO_POSITION
                    && dragFromPosition != position) {
                checkedPosition = position;
                // Full refresh because tiles between the origin and destination may now show a
                // different number or check state.
                notifyDataSetChanged();

                if (dragListener != null) {
                    dragListener.onItemMoved(dragFromPosition, position);
                }
            }
            // Reset so a later clearView without a drag doesn't report a stale move.
            dragFromPosition = RecyclerView.NO_POSITION;
        }
    };
    /**
     * -1 means no tile is checked; it is compared with int positions on bind.
     */
    long checkedPosition = -1L;
    private final RequestManager requestManager;
    private final Drawable errorPlaceholder;
    private final LayoutInflater inflater;
    /**
     * Held only while attached; setCheckedPosition skips notifications when it is null.
     */
    private RecyclerView recyclerView;
    /**
     * When true, one extra tile follows the steps at index getStepsSize().
     */
    boolean showAddItem;

    public ConstructorStepsAdapter(Context context, ConstructorModel model, boolean showAddItem) {
        // The stored context is the application context; the inflater, resources and Glide request
        // manager use the context passed in.
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        this.sideSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);

        this.model = model;
        requestManager = Glide.with(context);
        this.showAddItem = showAddItem;

        // Stable ids need getItemId to return a distinct id per tile; steps supply their uniqueId.
        setHasStableIds(true);
    }

    public void setShowAddItem(boolean showAddItem) {
        this.showAddItem = showAddItem;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        this.recyclerView = null;
    }

    /**
     * Steps use their uniqueId, so an id follows its step when reordered; the extra tile uses one
     * fixed constant and any other position gets NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (model.hasStep(position)) {
            ConstructorStep step = model.getStep(position);
            return step.uniqueId;
        } else if (showAddItem && position == model.getStepsSize()) {
            return 5640568L;
        } else {
            return RecyclerView.NO_ID;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = inflater.inflate(R.layout.constructor_effect_item, parent, false);
        return new ViewHolder(this, itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
        final ViewHolder holder = (ViewHolder) rawHolder;

        // Cancels any load still aimed at this recycled view, so an old thumbnail can't land on
        // the new position.
        requestManager.clear(holder.image);

        boolean isCurrentlyProcessing;

        final ConstructorStep step;
        if (model.hasStep(position)) {
            step = model.getStep(position);
        } else {
            step = null;
        }

        // No step here means the extra tile, which shows the number after the last active step's:
        // active position 2 gives "3", and no active step gives 1.
        if (step == null) {
            holder.selectedIcon.setVisibility(View.GONE);
            Integer active = model.getActivePosition(model.getLastActiveIndex());
            int number = active == null ? 1 : active + 1;
            holder.positionText.setText(String.valueOf(number));
            holder.positionText.setVisibility(View.VISIBLE);
        } else {
            Utils.setGeneratedTransitionName(holder.image, step.id);
            // A null active position marks the step with the selected icon instead of a number.
            Integer active = model.getActivePosition(position);
            if (active == null) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                holder.positionText.setVisibility(View.GONE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
                holder.positionText.setText(String.valueOf(active));
                holder.positionText.setVisibility(View.VISIBLE);
            }
        }

        // Stored on the holder because getMovementFlags and onMove read it to block dragging this
        // tile or dropping onto it.
        holder.animatedResult = step != null && step.isAnimatedResult();

        if (step != null) {
            String thumbUrl = step.getThumbnailUrl(context);
            Uri thumbUri = Utils.parseUri(thumbUrl);
            boolean isGif = FileExtension.isGif(FileExtension.getExtensionFromUrl(thumbUrl));

            // The frame's ratio comes from the thumbnail and is set before the load starts.
            holder.frame.setRatio(step.getThumbnailAspect(thumbUrl));
            // Static images decode as bitmaps bounded by sideSize with no transformation; GIFs
            // decode as GifDrawable so they can animate.
            if (!isGif) {
                requestManager
                        .asBitmap()
                        .load(thumbUri)
                        .apply(Utils.getPlaceholder(context))
                        .dontTransform()
                        .override(sideSize, sideSize)
                        .listener(Utils.getGlideListener())
                        .into(holder.image);
            } else {
                requestManager
                        .as(GifDrawable.class)
                        .load(thumbUri)
                        .listener(Utils.getGlideListener())
                        .into(new ImageViewTarget<GifDrawable>(holder.image) {
                            @Override
                            public final void setResource(GifDrawable resource) {
                                // Skips setting the drawable once the context is no longer usable.
                                if (!Utils.isContextInvalid(context)) {
                                    ((ImageView) this.view).setImageDrawable(resource);
                                    GlideUtils.onDrawableSet(((ImageView) this.view));
                                }
                            }
                        });
            }
            holder.emptyView.setVisibility(View.GONE);
        } else {
            holder.emptyView.setVisibility(View.VISIBLE);
        }

        // Only the position equal to the model's currently processing index shows the spinner.
        isCurrentlyProcessing = model.getCurrentlyProcessing() == position;

        boolean isResultOrAdd = isResultOrAddPosition(position);
        // Errors are shown only for ordinary steps; result and extra-tile positions never take the
        // error state.
        boolean isError = !isResultOrAddPosition(position) && model.isErrorIndex(position);

        holder.progressBar.setVisibility(!isCurrentlyProcessing ? View.GONE : View.VISIBLE);
        holder.frame.setChecked(position == this.checkedPosition);

        // The status icon shows either a red error icon on 50% white for a failed step, or an edit
        // icon on about 15% black when the checked tile is a result or the extra tile.
        boolean showStatus = isError || (position == checkedPosition && isResultOrAdd);

        holder.statusIcon.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        if (showStatus) {
            holder.statusIcon.setImageResource(isError ? R.drawable.ic_error_red_small : R.drawable.ic_edit_text_white);
            holder.statusIcon.setBackgroundColor(isError ? 0x80FFFFFF : 0x26000000);
        }

        Utils.setListItemDescription(holder, position);
    }

    @Override
    public int getItemCount() {
        // The extra tile adds one to the step count when enabled.
        return model.getStepsSize() + (showAddItem ? 1 : 0);
    }

    private boolean isResultOrAddPosition(int position) {
        // The index equal to getStepsSize() is the extra tile's slot.
        return model.hasResult(position) || position == model.getStepsSize();
    }

    /**
     * Redraws only the old and new tiles, e.g. moving the check from 2 to 4 refreshes 2 and 4; a
     * negative value clears it. While detached, the value is only stored and shows on the next
     * bind.
     */
    public final void setCheckedPosition(int option) {
        if (checkedPosition == option) return;

        final int old = (int) checkedPosition;
        checkedPosition = option;

        if (recyclerView != null) {
            if (old >= 0) notifyItemChanged(old);
            if (option >= 0) notifyItemChanged(option);
        }
    }

    /**
     * Finds the tile's parts by framework ids; the root view must be a ProportionalFrameLayout
     * because it is cast directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ProportionalFrameLayout frame;
        public final ImageView image;
        public final ImageView statusIcon;
        public final TextView positionText;
        public final ImageView selectedIcon;
        public final View emptyView;
        final ProgressBar progressBar;
        final ConstructorStepsAdapter adapter;
        public boolean animatedResult;

        public ViewHolder(final ConstructorStepsAdapter adapter, final View itemView) {
            super(itemView);

            this.adapter = adapter;
            this.frame = (ProportionalFrameLayout) itemView;
            this.image = itemView.findViewById(android.R.id.icon);
            this.statusIcon = itemView.findViewById(android.R.id.edit);
            this.positionText = itemView.findViewById(android.R.id.text1);
            this.selectedIcon = itemView.findViewById(android.R.id.icon1);
            this.emptyView = itemView.findViewById(android.R.id.text2);
            this.progressBar = this.itemView.findViewById(android.R.id.progress);
            // SRC_IN keeps the spinner drawable's shape and replaces its colour with the
            // processing colour.
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(adapter.context, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
            }

            // Taps anywhere on the tile go to the adapter's listener, which is read at click time,
            // so it can be set after the holders exist.
            this.frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.itemClickListener != null) {
                        adapter.itemClickListener.onItemClick(ViewHolder.this, v);
                    }
                }
            });
        }
    }
}
