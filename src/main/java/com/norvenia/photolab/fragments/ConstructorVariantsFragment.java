/*
 * Shows a horizontal strip of photo variants, a plus cell and the active variant's extra step
 * photos, with floating buttons slid over the selected item. onViewCreated wires the click
 * handlers and joins three group adapters into one GroupRecyclerViewAdapter. Clicks call back into
 * ConstructorActivity, which pushes new data in through setConstructorModel and setActiveIndex.
 * rebuildExtraPhotos derives the extra-photo list and its step mapping from mVariants and
 * mActiveIndex, and updateFabs places the buttons using mScrollDx and the active indices.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.adapters.ConstructorExtraPhotosAdapter;
import com.norvenia.photolab.adapters.ConstructorVariantRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.ArrayList;

public class ConstructorVariantsFragment extends ToolbarFragment {

    public static final String TAG = Utils.getShortTag(ConstructorVariantsFragment.class);

    /**
     * Variant list shown in the strip. setConstructorModel replaces it as a whole, and updateFabs
     * and setActiveIndex call size() on it without a null check, so it must be set before they
     * run.
     */
    @State
    protected ArrayList<ConstructorModel> mVariants;

    /**
     * Passes the variants under the "variants" key, which onViewCreated reads only when there is
     * no saved state.
     */
    public static ConstructorVariantsFragment newInstance(ArrayList<ConstructorModel> variants) {
        ConstructorVariantsFragment fragment = new ConstructorVariantsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("variants", variants);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_constructor_variants, container, false);
    }

    /**
     * The three adapters are grouped in this order into one list, so a position in that list lands
     * on a variant, the plus cell or an extra photo.
     */
    public ConstructorVariantRecyclerViewAdapter variantsAdapter;
    public LayoutAdapter plusAdapter;
    public ConstructorExtraPhotosAdapter extraPhotosAdapter;
    /**
     * Extra step photos of the active variant, refilled in place by rebuildExtraPhotos; this same
     * list instance is handed to extraPhotosAdapter.
     */
    private ArrayList<Uri> extraPhotoUris = new ArrayList<>();
    /**
     * Maps a position in extraPhotoUris to the index of the step that photo belongs to; lookups
     * pass -1 as the default for a missing key.
     */
    SparseIntArray extraPhotoStepIndices = new SparseIntArray();

    FloatingActionButton cropButton;
    private FloatingActionButton changePhotoButton, deletePhotoButton, changeExtraPhotoButton;

    @TargetApi(23)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments seed mVariants only on a fresh start; after recreation the saved @State value
        // is kept instead.
        if (savedInstanceState == null && getArguments() != null) {
            mVariants = getArguments().getParcelableArrayList("variants");
        }

        final ConstructorActivity activity = (ConstructorActivity) getActivity();
        final Context context = getContext();

        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored once the fragment is gone or while the active variant is
                // processing, so none of the actions below can start mid-processing.
                if (Utils.isFragmentDead(ConstructorVariantsFragment.this)) return;
                if (mIsCurrentlyProcessing) return;
                final int id = view.getId();
                // Only the three main actions are logged. The place label defaults to crop and is
                // switched for the other two, and the steps value falls back to -1 when
                // mActiveIndex is out of range.
                if (id == R.id.action_crop
                        || id == R.id.action_change_photo
                        || id == R.id.action_delete_photo) {

                    String place = "construct_crop";
                    if (id == R.id.action_change_photo) {
                        place = "construct_new_photo";
                    } else if (id == R.id.action_delete_photo) {
                        place = "construct_delete_photo";
                    }

                    ConstructorResultFragment resultFragment = activity.getResultFragment();
                    AnalyticsEvent.constructorAction(getActivity(), place,
                            resultFragment != null
                                    ? Integer.toString(resultFragment.getClampedActiveIndex()) : null, null,
                            Integer.toString(mActiveIndex),
                            Integer.toString(Utils.isValidIndex(mVariants, mActiveIndex)
                                    ? mVariants.get(mActiveIndex).getAnalyticsMaxStepsIndex() : -1), null);
                }

                if (id == R.id.action_crop) {
                    activity.openCrop();
                } else if (id == R.id.action_change_photo) {
                    activity.addVariant();
                } else if (id == R.id.action_delete_photo) {
                    // Deletion needs a positive answer, and the fragment and index are checked
                    // again inside the callback because either may change while the dialog is
                    // open.
                    DeleteDialogFragment.show(activity, DeleteDialogFragment.Type.CONSTRUCTOR_VARIANT,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE
                                            && !Utils.isFragmentDead(ConstructorVariantsFragment.this)
                                            && Utils.isValidIndex(mVariants, mActiveIndex)) {
                                        AnalyticsEvent.constructorVariantDeleted(activity, mActiveIndex,
                                                mVariants.get(mActiveIndex).getAnalyticsMaxStepsIndex());
                                        activity.deleteVariant();
                                    }
                                }
                            });
                } else if (id == R.id.action_change_extra_photo) {
                    // Needs both a selected extra photo and a step mapped to it. For example,
                    // selection 2 with mapping 2→4 opens photo editing for step 4.
                    if (mExtraPhotoActiveIndex == -1) return;
                    int step = extraPhotoStepIndices.get(mExtraPhotoActiveIndex, -1);
                    if (step == -1) return;
                    activity.editStepPhotos(step);
                }
            }
        };

        cropButton = view.findViewById(R.id.action_crop);
        changePhotoButton = view.findViewById(R.id.action_change_photo);
        deletePhotoButton = view.findViewById(R.id.action_delete_photo);
        changeExtraPhotoButton = view.findViewById(R.id.action_change_extra_photo);

        cropButton.setOnClickListener(mOnClickListener);
        changePhotoButton.setOnClickListener(mOnClickListener);
        deletePhotoButton.setOnClickListener(mOnClickListener);
        changeExtraPhotoButton.setOnClickListener(mOnClickListener);

        TooltipCompat.setTooltipText(cropButton, cropButton.getContentDescription());
        TooltipCompat.setTooltipText(changePhotoButton, changePhotoButton.getContentDescription());
        TooltipCompat.setTooltipText(deletePhotoButton, deletePhotoButton.getContentDescription());
        TooltipCompat.setTooltipText(changeExtraPhotoButton, changeExtraPhotoButton.getContentDescription());

        final RecyclerView recyclerView = view.findViewById(R.id.variantsList);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Zero horizontal movement is ignored. Scrolling hides the buttons, which also
                // clears the extra-photo selection, and then adds dx to the offset, clamped at 0:
                // from 10, a scroll of -30 stores 0.
                if (Utils.isFragmentDead(ConstructorVariantsFragment.this) || dx == 0) return;
                updateFabs(false);
                mScrollDx = Math.max(0, mScrollDx + dx);
            }
        });

        variantsAdapter = new ConstructorVariantRecyclerViewAdapter(context, mVariants);
        variantsAdapter.itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isFragmentDead(ConstructorVariantsFragment.this)) return;
                // The holder position counts across all groups, so it is turned into an index
                // inside the variants group. Unbound holders and clicks that map to another group
                // are dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                final GroupRecyclerViewAdapter adapter;
                if (!(recyclerView.getAdapter() instanceof GroupRecyclerViewAdapter)) return;
                adapter = (GroupRecyclerViewAdapter) recyclerView.getAdapter();

                final GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfo(pos);
                if (info == null || info.adapter != variantsAdapter || info.positionInGroup < 0) return;
                pos = info.positionInGroup;

                if (!Utils.isValidIndex(mVariants, pos)) return;

                // A click on a different variant is logged as "turn". A repeat click on the active
                // variant is logged as "list" only when it will reveal the buttons, that is when
                // nothing is processing and crop is hidden.
                if (pos != mActiveIndex || (!mIsCurrentlyProcessing && cropButton.getVisibility() != View.VISIBLE)) {
                    AnalyticsEvent.constructorAction(getActivity(), "construct_photo",
                            pos != mActiveIndex ? "turn" : "list", null,
                            Integer.toString(pos),
                            Integer.toString(mVariants.get(pos).getAnalyticsMaxStepsIndex()), null);
                }

                // Any variant click drops the extra-photo selection, so the buttons go back to
                // acting on the variant.
                mExtraPhotoActiveIndex = -1;

                // A new variant is selected here and then the activity switches to it. A repeat
                // click toggles the buttons: they show if crop was hidden and nothing is
                // processing, and hide otherwise.
                if (pos != mActiveIndex) {
                    setActiveIndex(pos);
                    activity.switchVariant(pos);
                } else {
                    updateFabs(!mIsCurrentlyProcessing && cropButton.getVisibility() != View.VISIBLE);
                }
            }
        };
        // Applies the current mActiveIndex, which may be restored, to the adapter's highlight
        // before the list is attached.
        variantsAdapter.setSelectedPosition(mActiveIndex);
        plusAdapter = new LayoutAdapter(context, R.layout.item_constructor_variant_plus, null);

        this.rebuildExtraPhotos();
        // The plus cell is shown only when the active variant has extra photos.
        this.plusAdapter.setVisible(!Utils.isListEmpty(extraPhotoUris));
        extraPhotosAdapter = new ConstructorExtraPhotosAdapter(context, extraPhotoUris);
        extraPhotosAdapter.onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isFragmentDead(ConstructorVariantsFragment.this)) return;
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                final GroupRecyclerViewAdapter adapter;
                if (!(recyclerView.getAdapter() instanceof GroupRecyclerViewAdapter)) return;
                adapter = (GroupRecyclerViewAdapter) recyclerView.getAdapter();

                final GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfo(pos);
                if (info == null || info.adapter != extraPhotosAdapter || info.positionInGroup < 0) return;
                pos = info.positionInGroup;
                // Clicking the extra photo that is already selected hides the buttons, and
                // updateFabs(false) resets the selection to -1.
                if (pos == mExtraPhotoActiveIndex) {
                    updateFabs(false);
                    return;
                }
                // A new selection gives its mapped step to the activity as the target, then shows
                // the change-extra button unless processing.
                int step = extraPhotoStepIndices.get(pos, -1);
                if (step != -1) {
                    activity.setTargetIndex(step);
                }
                mExtraPhotoActiveIndex = pos;
                updateFabs(!mIsCurrentlyProcessing);
            }
        };

        // The offset math in updateFabs assumes this order: variants, then the plus cell, then the
        // extra photos.
        final ArrayList<GroupAdapter> list = new ArrayList<>(3);
        list.add(variantsAdapter);
        list.add(plusAdapter);
        list.add(extraPhotosAdapter);

        GroupRecyclerViewAdapter adapter = new GroupRecyclerViewAdapter(list);
        adapter.setHasStableIds(true);
        adapter.notifyGroupsChanged();
        recyclerView.setAdapter(adapter);
    }

    // Collects the photos of the active variant's multi-template steps, remembering each photo's step index
    private void rebuildExtraPhotos() {
        extraPhotoUris.clear();
        extraPhotoStepIndices.clear();
        // Both collections are cleared first, so an empty list, an out-of-range index or a variant
        // with an empty original leaves no stale photos.
        if (Utils.isListEmpty(mVariants) || !Utils.isValidIndex(mVariants, mActiveIndex)) return;
        ConstructorModel model = mVariants.get(mActiveIndex);
        if (model.isOriginalEmpty()) return;
        for (int i = 0; i < model.getStepsSize(); i++) {
            ConstructorStep step = model.getStep(i);
            // Only multi-template steps contribute. Each content that is neither fixed nor a
            // result adds its cached image, or the source image when the cache is empty, and every
            // such photo maps to step i.
            if (!step.isMultiTemplate()) continue;
            boolean isSingleCanditate = true;
            for (CropNRotateModel m : step.contents) {
                if (m.isFixed() || m.isResult()) continue;
                Uri contentUri = Utils.isUriEmpty(m.uriPair.cache)
                        ? m.uriPair.source.uri : m.uriPair.cache;
                // The key is the list size before adding, which is the index the photo is about to
                // take. With two photos already present, the next is stored as 2 → i.
                this.extraPhotoStepIndices.put(extraPhotoUris.size(), i);
                this.extraPhotoUris.add(contentUri);
                isSingleCanditate = false;
            }

            // A multi-template step with no editable content adds one photo instead: the original
            // image for step 0, or the previous step's result for later steps, skipping the step
            // when that result event is null.
            if (!isSingleCanditate) continue;

            ProcessingResultEvent pe = null;
            if (i != 0) {
                pe = model.getPreviousResultEvent(i);
                if (pe == null) continue;
            }
            this.extraPhotoStepIndices.put(extraPhotoUris.size(), i);
            if (pe != null) {
                this.extraPhotoUris.add(pe.resultUri);
            } else {
                CropNRotateModel m = model.getOriginalModel();
                Uri contentUri = Utils.isUriEmpty(m.uriPair.cache)
                        ? m.uriPair.source.uri : m.uriPair.cache;
                this.extraPhotoUris.add(contentUri);
            }
        }
    }

    /**
     * Set from the target variant in setConstructorModel. While true, button clicks do nothing and
     * tapping items does not reveal the buttons.
     */
    @State
    protected boolean mIsCurrentlyProcessing;
    /**
     * Summed horizontal scroll of the strip in pixels, kept non-negative. It is subtracted from
     * the button translation so the buttons follow the items.
     */
    @State
    int mScrollDx = 0;
    @State
    protected int mActiveIndex;
    /**
     * Position inside the extra-photo group that is selected, with -1 meaning none. Any variant
     * click clears it, and so does every updateFabs(false).
     */
    @State
    protected int mExtraPhotoActiveIndex;

    /**
     * Buttons show only when animate is true. Passing false hides all four and resets the
     * extra-photo selection. The method returns early until all four buttons are bound.
     */
    private void updateFabs(boolean animate) {
        if (Utils.isFragmentDead(this)
                || cropButton == null
                || changePhotoButton == null
                || deletePhotoButton == null
                || changeExtraPhotoButton == null) {
            return;
        }

        if (!animate) mExtraPhotoActiveIndex = -1;

        // Extra-photo mode needs both a selection and a visible plus cell; otherwise the buttons
        // act on the active variant.
        boolean hasExtraPhotosVisible = mExtraPhotoActiveIndex != -1
                && this.plusAdapter != null && this.plusAdapter.visible;

        // Adding stops at five variants and deleting needs at least two, so the delete button is
        // hidden when one variant is left.
        boolean canAddPhoto = mVariants.size() < 5;
        boolean canDelete = mVariants.size() > 1;

        // Buttons shift to the selected item at 48dp per item, minus the scrolled pixels. In
        // variant mode active index 2 gives 96dp. In extra mode the offset passes all variants
        // plus 28dp: with 3 variants, extra selection 1 and no scroll, that is 28dp + 4×48dp =
        // 220dp, converted to pixels.
        int translation = -mScrollDx;

        if (hasExtraPhotosVisible) {
            translation += Utils.dpToPx(28)
                    + Utils.dpToPx(48) * (mVariants.size() + mExtraPhotoActiveIndex);
        } else {
            translation += mActiveIndex * Utils.dpToPx(48);
        }

        showOrHideFab(cropButton, animate && !hasExtraPhotosVisible, translation);
        showOrHideFab(changePhotoButton, animate && !hasExtraPhotosVisible && canAddPhoto, translation);
        showOrHideFab(deletePhotoButton, animate && !hasExtraPhotosVisible && canDelete, translation);
        showOrHideFab(changeExtraPhotoButton, animate && hasExtraPhotosVisible, translation);
    }

    /**
     * Translation is set only when showing; a hidden button keeps its last offset.
     */
    private static void showOrHideFab(FloatingActionButton fab, boolean show, int translation) {
        if (show) {
            fab.show();
            fab.show();
            fab.setTranslationX(translation);
        } else {
            fab.hide();
        }
    }

    /**
     * Out-of-range indices are ignored: with 3 variants, index 3 is rejected because 3 < 4. The
     * buttons are hidden before the switch. The activity is not told here.
     */
    public final void setActiveIndex(int newActiveIndex) {
        if (Utils.isFragmentDead(this)) return;
        int size = mVariants.size();
        if (newActiveIndex < 0 || size < newActiveIndex + 1) {
            return;
        }
        updateFabs(false);
        mActiveIndex = newActiveIndex;
        if (variantsAdapter != null) {
            variantsAdapter.setSelectedPosition(newActiveIndex);
        }
    }

    /**
     * Replaces the variant list coming from the activity. The processing flag follows the target
     * variant and is false for an out-of-range target. A target of -1 keeps the current selection,
     * and other invalid targets are ignored by setActiveIndex. Extra photos are then rebuilt for
     * whichever variant is active.
     */
    public final void setConstructorModel(ArrayList<ConstructorModel> models, int targetIndex) {
        new StringBuilder("setConstructorModel ").append(models.size())
                .append("; targetIndex ").append(targetIndex);

        mVariants = models;
        mIsCurrentlyProcessing = targetIndex >= 0 && targetIndex < mVariants.size()
                && models.get(targetIndex).isCurrentlyProcessing();

        // Adapters exist only after onViewCreated. Before that only the fields change, and
        // onViewCreated later builds the adapters from them.
        if (variantsAdapter != null) {
            variantsAdapter.models = models;
            variantsAdapter.notifyGroupChanged();
        }

        if (targetIndex != -1) {
            setActiveIndex(targetIndex);
        }

        this.rebuildExtraPhotos();
        if (this.plusAdapter != null && this.extraPhotosAdapter != null) {
            this.plusAdapter.setVisible(!Utils.isListEmpty(extraPhotoUris));
            this.extraPhotosAdapter.uris = extraPhotoUris;
            this.extraPhotosAdapter.notifyGroupChanged();
        }
    }
}
