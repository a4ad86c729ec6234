/*
 * Backs a RecyclerView of fixed slots, one for each photo the template allows, where each slot
 * shows either a placeholder or a chosen image. Slot contents live in items, which can be shorter
 * than the slot count and can hold nulls. selectedCount counts the non-null entries and has to be
 * kept in step whenever a slot is freed or filled. Binding picks the holder type by whether
 * getItem returns null and loads images through Glide; it frees any slot whose image fails to load
 * and tells the internal change listener. Selection state goes through MultiChoiceController,
 * seeded from saved positions, and touchCallback lets an ItemTouchHelper reorder items by
 * horizontal drag, reporting the start and the final move to dragNDropListener.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class PhotoChooserMultiSelectAdapter extends RecyclerView.Adapter {

    private static final String TAG = Utils.getShortTag(PhotoChooserMultiSelectAdapter.class);

    /**
     * Bundle key for the saved checked positions, lowercased with Locale.US so the key is the same
     * under every device locale.
     */
    public static final String MULTI_CHOICE_LIST_KEY = TAG.toLowerCase(Locale.US) + "_multi_choice_list";

    public DragNDropListener dragNDropListener;

    private final TemplateModel template;
    public final int maxCount;
    /**
     * Number of non-null entries in items; getFirstEmptyPosition returns 0 when it is zero, and
     * getSelectedModels uses it as a capacity hint.
     */
    public int selectedCount = 0;

    final Context appContext;
    private final LayoutInflater inflater;
    public MultiChoiceController<AbsViewHolder> multiChoiceController;
    /**
     * Slot contents in display order, with null meaning an empty slot; the list may be shorter
     * than maxCount, and getItem reads positions past its end as empty.
     */
    public final ArrayList<CropNRotateModel> items = new ArrayList<>();
    private final RequestManager requestManager;
    final OnListInternalChangeListener internalChangeListener;
    /**
     * Set only while attached and null otherwise, so onCreateViewHolder then skips attaching
     * choice listeners and refreshMultiChoice passes null.
     */
    private RecyclerView recyclerView;

    public PhotoChooserMultiSelectAdapter(Context context,
                                          TemplateModel template,
                                          ArrayList<CropNRotateModel> choice,
                                          Bundle savedInstanceState,
                                          MultiChoiceController.OnMultiChoiceListener multiChoiceListener,
                                          OnListInternalChangeListener internalChangeListener) {
        requestManager = Glide.with(context);
        appContext = context.getApplicationContext();
        this.template = template;
        this.internalChangeListener = internalChangeListener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        maxCount = template.maxPhotos;

        if (!Utils.isCollectionEmpty(choice)) {
            // More photos than template slots is rejected, while a list exactly maxCount long is
            // accepted.
            if (choice.size() > maxCount) throw new ArrayIndexOutOfBoundsException("max child added");
            // Nulls keep their place as empty slots but are not counted; for example [a, null, b]
            // gives three items and selectedCount 2.
            for (CropNRotateModel img : choice) {
                items.add(img);
                if (img != null) {
                    ++selectedCount;
                }
            }
        }

        ArrayList<Integer> checkedPositions = savedInstanceState == null ?
                null : savedInstanceState.getIntegerArrayList(MULTI_CHOICE_LIST_KEY);
        // An empty saved list is treated the same as no saved state.
        if (checkedPositions != null && checkedPositions.size() <= 0) {
            checkedPositions = null;
        }

        this.multiChoiceController = new MultiChoiceController<>(this, multiChoiceListener, checkedPositions);

        setHasStableIds(false);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        super.onDetachedFromRecyclerView(view);
        this.recyclerView = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AbsViewHolder vh;
        switch (viewType) {
            case 0:
                final View itemView = inflater.inflate(R.layout.new_photo_chooser_multi_placeholder, parent, false);
                vh = new PlaceholderViewHolder(itemView);
                break;

            case 1:
                final View view = inflater.inflate(R.layout.new_photo_chooser_multi_item, parent, false);
                vh = new ItemViewHolder(view);
                if (recyclerView != null) {
                    vh = multiChoiceController.attachListeners(recyclerView, vh, true);
                }
                break;
            default:
                throw new IllegalStateException(TAG + ": invalid view type = " + viewType);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AbsViewHolder vh = (AbsViewHolder) holder;
        bindHolder(vh, position);
    }

    @Override
    public int getItemViewType(int position) {
        // An empty slot is either a null entry or a position past the end of items; either gives
        // type 0.
        return getItem(position) == null ? 0 : 1;
    }

    public final CropNRotateModel getItem(int position) {
        return !Utils.isValidIndex(items, position) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id does not follow its item when the item is moved.
        return (position >= 0) ? position : -1;
    }

    @Override
    public int getItemCount() {
        // Always maxCount, however many slots are filled, so every unfilled slot renders as a
        // placeholder.
        return maxCount;
    }

    private final GlideUtils.OnRecyclerItemImageLoadListener imageLoadListener = new GlideUtils.OnRecyclerItemImageLoadListener() {

        @Override
        public void onLoadSucceeded(Uri sourceUri) {
            // do nothing
        }

        @Override
        public void onLoadFailed(Uri sourceUri) {
            if (Utils.isContextDead(appContext) || Utils.isUriEmpty(sourceUri)) return;

            // free every slot that holds the image which failed to load
            for (int i = 0; i < items.size(); i++) {
                final CropNRotateModel item = items.get(i);
                // Compares against the source uri, the same value bindHolder passes along with
                // this listener.
                if (item != null && sourceUri.equals(item.uriPair.source.uri)) {
                    items.set(i, null);
                    // Each matching slot decrements once, so two slots sharing the failed uri
                    // lower the count by two.
                    --selectedCount;
                    if (internalChangeListener != null) {
                        internalChangeListener.onInternalChange();
                    }

                    notifyItemChanged(i);
                }
            }
        }
    };

    /**
     * The title is the 1-based slot number; for example position 0 shows "1".
     */
    public final void bindHolder(AbsViewHolder holder, int position) {
        String title = String.valueOf(position + 1);
        if (!title.equals(holder.titleView.getText())) {
            holder.titleView.setText(title);
        }

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Cancels any earlier Glide load on the reused image view first, so a late result from
            // the previous item cannot land in this holder.
            requestManager.clear(itemHolder.imageView);

            // A reused view may still carry the pressed state from its last touch.
            if (holder.itemView.isPressed()) {
                holder.itemView.setPressed(false);
            }

            final CropNRotateModel item = getItem(position);

            // An item holder can still meet an empty slot when it is rebound directly, so it is
            // blanked and marked unchecked.
            if (item == null) {
                itemHolder.setChecked(false);
                itemHolder.imageView.setImageDrawable(null);
            } else {
                boolean isResultImage = item.isResult();

                ImageUriPair pair = item.uriPair;
                final Uri originUri = pair.remote != null ? pair.remote.uri : null;
                GlideUtils.loadItemImage(requestManager, pair.cache, pair.source.uri, originUri, itemHolder.imageView,
                        null, imageLoadListener, pair.source.uri, isResultImage && originUri != null ? GlideUtils.getSignature(originUri) : null);
                // Non-result images are marked checked, which hides the badge and enables
                // selection; result images show the badge and report selection as disabled.
                itemHolder.setChecked(!isResultImage);
            }

            if (itemHolder.itemView.getVisibility() != View.VISIBLE) {
                itemHolder.itemView.setVisibility(View.VISIBLE);
            }

            // The controller applies its own checked state after the local state has been set.
            multiChoiceController.updateChecked(itemHolder, position);
        } else if (holder instanceof PlaceholderViewHolder) {
            PlaceholderViewHolder vh = (PlaceholderViewHolder) holder;
            // Placeholder artwork is chosen per slot from the template's value for that position.
            Settings.loadIwsMultiPlaceholder(appContext, vh.imageView, template.getIWS(position));
        }

        Utils.setListItemDescription(holder, position);
    }

    public final void refreshMultiChoice() {
        // Passes the current recyclerView, which is null while the adapter is detached.
        multiChoiceController.clearSelection(recyclerView);
    }

    /**
     * Base holder whose title comes from android.R.id.text1; clicks do nothing here, and long
     * clicks return false so they are not consumed.
     */
    public abstract class AbsViewHolder extends MultiChoiceController.MultiChoiceViewHolder {
        public TextView titleView;

        public AbsViewHolder(@NonNull View v) {
            this(v, null, null);
        }

        public AbsViewHolder(@NonNull View v, View selectableViewArg, StatedView frameLayout) {
            super(v, selectableViewArg, frameLayout);
            titleView = v.findViewById(android.R.id.text1);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    public class PlaceholderViewHolder extends AbsViewHolder {

        public ImageView imageView;

        public PlaceholderViewHolder(View view) {
            super(view);
            imageView = view.findViewById(android.R.id.icon);
        }
    }

    /**
     * The root view serves as both the selectable view and the stated view, so the item layout's
     * root must be a StatedFrameLayout or the casts throw ClassCastException.
     */
    public class ItemViewHolder extends AbsViewHolder {

        public StatedFrameLayout frameLayout;
        public ImageView imageView;
        public View badgeView;
        private boolean selected;

        public ItemViewHolder(View view) {
            super(view, view, (StatedView) view);
            frameLayout = (StatedFrameLayout) view;
            imageView = view.findViewById(android.R.id.icon);
            badgeView = view.findViewById(android.R.id.icon1);
        }

        /**
         * The selected flag gates isSelectionEnabled, and the badge is visible only while the
         * holder is not checked.
         */
        final void setChecked(boolean checked) {
            selected = checked;
            badgeView.setVisibility(checked ? View.GONE : View.VISIBLE);
        }

        @Override
        public final boolean isSelectionEnabled() {
            return selected;
        }
    }

    public interface OnListInternalChangeListener {
        void onInternalChange();
    }

    /**
     * Drag callback to install on an ItemTouchHelper; long-press drag is off, so each drag has to
     * be started from code.
     */
    public final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {
        // Recorded when a drag begins and reset to NO_POSITION in clearView; before any drag it
        // holds the int default 0.
        private int dragStartPosition;

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            final int pos = (current != null) ? current.getAdapterPosition() : RecyclerView.NO_POSITION;
            // Only positions backed by items can move; for example with two items in four slots,
            // slot 3 refuses both as source and as target.
            if (pos == RecyclerView.NO_POSITION || pos > items.size() - 1) {
                return false;
            }
            final int targetPos = (target != null) ? target.getAdapterPosition() : RecyclerView.NO_POSITION;
            if (targetPos == RecyclerView.NO_POSITION || targetPos > items.size() - 1) {
                return false;
            }

            if (!(current instanceof AbsViewHolder)
                    || !(target instanceof AbsViewHolder)) {
                return false;
            }

            if (dragNDropListener != null) {
                dragNDropListener.onDragStarted();
            }

            // Rebinds the dragged holder at its current position, then overrides its title with
            // the slot where the drag started, so the label keeps the original number during the
            // drag.
            final AbsViewHolder absViewHolder = (AbsViewHolder) current;
            bindHolder(absViewHolder, pos);
            absViewHolder.titleView.setText(String.valueOf(dragStartPosition + 1));

            // Removing and then inserting at the target shifts the items between them; for example
            // [a, b, c] moved from 0 to 2 gives [b, c, a]. Nulls move like any entry, so
            // selectedCount does not change.
            final CropNRotateModel draggedItem = items.remove(pos);

            new StringBuilder("onMove ").append(pos).append(" -> ").append(targetPos)
                    .append(" ").append(draggedItem != null ? draggedItem.uriPair.source : null);

            items.add(targetPos, draggedItem);
            notifyItemMoved(pos, targetPos);

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int state) {
            int pos = (viewHolder != null) ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;

            new StringBuilder("onSelectedChanged ").append(pos).append(" ").append(state);
            // At the start of a drag, the start position is recorded and the view fades to 0.6
            // alpha; clearView restores full alpha.
            if (state == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragStartPosition = pos;
                viewHolder.itemView.setAlpha(0.6f);
            }

            super.onSelectedChanged(viewHolder, state);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // With fewer than two items there is nothing to reorder, so no movement is allowed.
            if (items.size() <= 1) {
                return 0;
            }
            ArrayList<Integer> selectedPositionList = multiChoiceController.selectedPositions;
            // Drag is allowed only when nothing is selected, or when the single selected position
            // is this holder.
            if (selectedPositionList.isEmpty()
                    || (selectedPositionList.size() == 1
                    && (holder != null ? holder.getAdapterPosition() : RecyclerView.NO_POSITION) == selectedPositionList.get(0))) {
                // START | END directions, shifted into the drag action state bits
                return (ItemTouchHelper.START | ItemTouchHelper.END) << 16;
            }
            return 0;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        // No swipe flags are ever returned, so ItemTouchHelper never calls this.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The position is read before super.clearView and before the alpha reset.
            final int newPosition = viewHolder != null ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
            super.clearView(recyclerView, viewHolder);

            viewHolder.itemView.setAlpha(1.0f);

            // If the item ended somewhere else, a full refresh makes every slot re-derive its
            // title and type, and the listener gets the start and final positions. Dropping back
            // at the start only rebinds this holder, which restores the title that onMove had
            // overridden.
            if (dragStartPosition != RecyclerView.NO_POSITION
                    && dragStartPosition != newPosition) {
                notifyDataSetChanged();

                if (dragNDropListener != null) {
                    dragNDropListener.onItemMoved(dragStartPosition, newPosition);
                }
            } else {
                if (viewHolder instanceof ItemViewHolder) {
                    bindHolder((ItemViewHolder) viewHolder, newPosition);
                }
            }

            // Reset so that the next drag starts with no stale start position.
            dragStartPosition = RecyclerView.NO_POSITION;
        }
    };

    /**
     * Non-null items in slot order; for example [a, null, b] gives [a, b].
     */
    public final ArrayList<CropNRotateModel> getSelectedModels() {
        ArrayList<CropNRotateModel> result = new ArrayList<>(selectedCount);
        for (CropNRotateModel item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns 0 when nothing is counted, otherwise the first null slot, otherwise the slot just
     * past items capped at the last slot; for example with maxCount 4, [a, b] gives 2 and a full
     * [a, b, c, d] gives min(3, 4) = 3.
     */
    public final int getFirstEmptyPosition() {
        if (selectedCount == 0) {
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                return i;
            }
        }
        return Math.min(maxCount - 1, items.size());
    }
}
