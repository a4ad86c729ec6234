/*
 * Lays out a list of sticker images as RecyclerView rows that each show one to three images.
 * setImages stores the list and drops the cached row layout. buildLayout then rebuilds it lazily
 * on the next count, section or bind call, pairing each row's first image index with a holder type
 * taken in turn from the chosen HolderTypeSet. Each holder type carries its view type, image count
 * and layout, so onCreateViewHolder inflates that layout and WAStickerHolder finds one image view
 * and one text view per slot. onBindViewHolder loads each slot's image through Glide and shows its
 * first emoji.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WAStickerAdapter extends GroupAdapter {

    public static final String TAG = Utils.getShortTag(WAStickerAdapter.class);

    private final LayoutInflater inflater;
    private final RequestManager requestManager;
    private final WAStickerAdapter.HolderTypeSet holderTypeSet;
    /**
     * Cached rows as (index of the row's first image, holder type); null means the layout must be
     * rebuilt before use.
     */
    private ArrayList<Pair<Integer, WAStickerAdapter.HolderType>> groupedItems;
    private List<WAImage> images;
    private final OnItemClickListener itemClickListener;

    public static final HolderTypeSet HOLDER_1_SET = new HolderTypeSet(HolderType.HOLDER_1);
    public static final HolderTypeSet HOLDER_2_SET = new HolderTypeSet(HolderType.HOLDER_2);
    /**
     * The third set cycles three-, two- and three-image rows, so ten images become rows of 3, 2
     * and 3, then a final row of 2 when only two are left.
     */
    public static final HolderTypeSet HOLDER_3_SET = new HolderTypeSet(HolderType.HOLDER_3, HolderType.HOLDER_2, HolderType.HOLDER_3_COMPLEX);

    /**
     * Called once for each non-null image view during binding, with that slot's image or null.
     */
    public OnBindedCallback bindCallback;

    public WAStickerAdapter(Context context, WAStickerAdapter.HolderTypeSet holderType) {
        this.holderTypeSet = holderType;
        this.inflater = LayoutInflater.from(context);
        this.requestManager = Glide.with(context);
        this.itemClickListener = null;
        setHasStableIds(true);
    }

    public final void setImages(List<WAImage> images) {
        this.images = images;
        notifyGroupChanged();
    }

    @Override
    public final boolean notifyGroupChanged() {
        // Dropping the cached rows makes the next buildLayout call regroup the current images; the
        // base class result is returned unchanged.
        this.groupedItems = null;
        return super.notifyGroupChanged();
    }

    // Splits the images into rows, cycling through the holder types of the set;
    // the last row falls back to a smaller holder when too few images remain.
    private ArrayList<Pair<Integer, WAStickerAdapter.HolderType>> buildLayout() {
        // The rows are reused until notifyGroupChanged clears them; a list that
        // Utils.isCollectionEmpty reports empty yields zero rows.
        if (groupedItems != null) {
            return this.groupedItems;
        }
        if (Utils.isCollectionEmpty(images)) {
            return this.groupedItems = new ArrayList<>();
        }
        WAStickerAdapter.HolderType[] types = holderTypeSet.types;

        this.groupedItems = new ArrayList<>(images.size());

        int positionInGroup = 0;
        // i only picks the next type in the set, while positionInGroup advances by each row's
        // image count; since every count is at least 1, the loop always ends.
        for (int i = 0; positionInGroup < images.size(); i++) {
            WAStickerAdapter.HolderType compositeType = types[i % types.length];

            // When the chosen type needs more images than remain, two leftover images get HOLDER_2
            // and one gets HOLDER_1. With 10 images and HOLDER_3_SET, the fourth row wants 3 at
            // index 8, but only 2 remain, so it becomes HOLDER_2.
            if (images.size() - positionInGroup < compositeType.itemCount) {
                compositeType = (images.size() - positionInGroup) > 1 ? HolderType.HOLDER_2 : HolderType.HOLDER_1;
            }
            this.groupedItems.add(Pair.create(positionInGroup, compositeType));
            positionInGroup += compositeType.itemCount;
        }
        return groupedItems;
    }

    @Override
    public final boolean isItemValid(int index) {
        // Every row is valid.
        return true;
    }

    @Override
    public final String getGroupTag() {
        return WAStickerAdapter.TAG;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        // The section is the row's holder view type char; positions outside the layout give 0.
        ArrayList<Pair<Integer, WAStickerAdapter.HolderType>> items = buildLayout();
        if (Utils.isValidIndex(items, position)) {
            return items.get(position).second.viewType;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its position in the current layout.
        return position;
    }

    @Override
    public int getItemCount() {
        return buildLayout().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        // Maps the view type char back to its holder type; unknown values fall back to HOLDER_1.
        WAStickerAdapter.HolderType holderType = WAStickerAdapter.HolderType.get(itemType);
        View view = inflater.inflate(holderType.layoutResId, parent, false);
        return new WAStickerAdapter.WAStickerHolder(view, holderType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        WAStickerAdapter.WAStickerHolder typedHolder = ((WAStickerAdapter.WAStickerHolder) holder);

        // layout.first is the index of this row's first image, so slot i shows image layout.first
        // + i.
        Pair<Integer, WAStickerAdapter.HolderType> layout = buildLayout().get(position);

        ImageView iv;
        TextView tv;
        for (int i = 0; i < typedHolder.imageViews.length; i++) {
            iv = typedHolder.imageViews[i];
            // Slots whose view was not found in the inflated layout are skipped.
            if (iv == null) {
                continue;
            }

            WAImage image = null;
            // An index outside the current list leaves the image null.
            if (layout != null && Utils.isValidIndex(images, layout.first + i)) {
                image = images.get(layout.first + i);
            }
            if (bindCallback != null) {
                bindCallback.onBound(image);
            }

            // A null image still starts a Glide request, with Uri.EMPTY, so a recycled view gets a
            // fresh request instead of keeping an earlier image.
            Uri imageUri = image != null ? image.getUri() : Uri.EMPTY;

            requestManager.asBitmap()
                    .load(imageUri)
                    .error(R.drawable.tmp_group_preview_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(GlideUtils.ScaleTypeRequestListener.INSTANCE)
                    .into(iv);
            // A missing text view skips only the emoji step, because the image request has already
            // been made.
            tv = typedHolder.textViews[i];
            if (tv == null) {
                continue;
            }
            // Only the first emoji is shown; a slot without one is cleared, so a recycled row
            // keeps no earlier emoji.
            tv.setText(image == null || Utils.isArrayEmpty(image.emojis) ? null : image.emojis[0]);
        }
    }

    /**
     * viewType is the char given out as the row's section and must differ for each constant;
     * HOLDER_3_COMPLEX uses 4 so it stays distinct from HOLDER_3, which also holds three images.
     */
    enum HolderType {

        HOLDER_1((char) 1, 1, R.layout.wa_sticker_item_1),
        HOLDER_3((char) 3, 3, R.layout.wa_sticker_item_3),
        HOLDER_2((char) 2, 2, R.layout.wa_sticker_item_2),
        HOLDER_3_COMPLEX((char) 4, 3, R.layout.wa_sticker_item_3complex);

        public static HolderType get(int viewType) {
            if (viewType == HOLDER_3.viewType) {
                return HOLDER_3;
            } else if (viewType == HOLDER_2.viewType) {
                return HOLDER_2;
            } else if (viewType == HOLDER_3_COMPLEX.viewType) {
                return HOLDER_3_COMPLEX;
            }
            return HOLDER_1; //default
        }

        final char viewType;
        final int itemCount, layoutResId;
        HolderType(char viewType, int itemCount, int layoutResId) {
            this.viewType = viewType;
            this.itemCount = itemCount;
            this.layoutResId = layoutResId;
        }
    }

    public static class HolderTypeSet {

        /**
         * Types are used in array order and repeat from the start once the array is exhausted.
         */
        final HolderType[] types;

        /**
         * Only the outer class can build sets, so the three constants above are the sets
         * available.
         */
        private HolderTypeSet(HolderType... types) {
            this.types = types;
        }
    }

    public static class WAStickerHolder extends RecyclerView.ViewHolder {
        public final ImageView[] imageViews;
        public final TextView[] textViews;

        public WAStickerHolder(View itemView, HolderType holderType) {
            super(itemView);
            // Arrays are sized by the holder's image count; an entry stays null when its container
            // or child view is missing.
            imageViews = new ImageView[holderType.itemCount];
            textViews = new TextView[holderType.itemCount];
            View item;
            for (int i = 0; i < holderType.itemCount; i++) {
                // Slot 0 uses item0, slot 1 uses item1 and slot 2 uses item2; inside each
                // container the image is android.R.id.icon and the text is android.R.id.text1.
                item = itemView.findViewById(i == 1 ? R.id.item1 : i == 2 ? R.id.item2 : R.id.item0);
                if (item != null) {
                    imageViews[i] = item.findViewById(android.R.id.icon);
                    textViews[i] = item.findViewById(android.R.id.text1);
                }
            }
        }
    }

    public interface OnBindedCallback {
        void onBound(@Nullable WAImage image);
    }
}
