/*
 * Shows a reorderable row of photo slots for one template, fills empty slots through addPhotos,
 * lets the user multi-select slots and clear them, and reports selection changes to an enclosing
 * PhotoChooserPagerFragment when there is one. The slot list lives in adapter.items, where null
 * marks an empty slot, and adapter.selectedCount counts filled slots. Methods here change both
 * directly and must keep them in step. Pressing the next button passes the filled models and
 * shared-element views to the pager's client, logs each photo using the PendingPhotoSelectedEvent
 * stored when it was added, and may start background upload. The slots and the multi-choice state
 * survive recreation through onSaveInstanceState, and the two @State fields through the Icepick
 * injector.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.SmoothScrollerManager;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import android.net.Uri;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.SizedImageUri;
import java.io.File;
import java.util.Iterator;
import com.norvenia.stickers.models.Size;
import com.norvenia.photolab.db.ColumnIndex;
import android.database.Cursor;

public class PhotoMultiListFragment extends ToolbarFragment {

    public static final String logTag = Utils.getTag(PhotoMultiListFragment.class);

    /**
     * The template and the optional preset models travel as arguments; a non-empty preset array
     * puts the fragment into postprocessing mode when its view is created.
     */
    public static PhotoMultiListFragment newInstance(@NonNull TemplateModel templateModel,
                                                     @Nullable CropNRotateModel[] models) {
        PhotoMultiListFragment fragment = new PhotoMultiListFragment();

        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, templateModel);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * True when the fragment was opened with a non-empty preset model array. It decides which
     * analytics call the next button makes and is passed along with the add, move and remove
     * events.
     */
    @State
    protected boolean mIsPostprocessing;
    /**
     * Keyed by each image's local identifier. addPhotos writes an entry per model (adding the same
     * image again replaces it), and the next button reads it back to attach source, filter and AI
     * details to the selection event.
     */
    @State
    protected HashMap<String, PendingPhotoSelectedEvent> mPendingPhotoSelectedEvents = new HashMap<>();
    PhotoChooserMultiSelectAdapter adapter;
    TemplateModel template;
    RecyclerView recyclerView;
    FloatingActionButton nextFab;
    /**
     * True while hideFab's reversed animation runs, so showFab restarts the show animation even
     * though the button is still VISIBLE.
     */
    boolean fabHiding;
    /**
     * Wall-clock time in ms when the no-free-slots message was last shown, used to throttle it.
     */
    private long lastLockedToastTime = 0;

    public PhotoMultiListFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_photo_chooser_multi_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments nothing is set up; adapter stays null and the null-checking public
        // methods fall back to their defaults.
        if (arguments == null) return;

        template = arguments.getParcelable(TemplateModel.EXTRA);

        ArrayList<CropNRotateModel> models;
        // A fresh fragment takes its models from the arguments. A recreated one reads the list
        // that onSaveInstanceState stored under the same key, empty slots included.
        if (savedInstanceState == null) {
            // maxPhotos is only the initial capacity here; the list starts empty.
            models = new ArrayList<>(template.maxPhotos);
            if (arguments.containsKey(CropNRotateModel.TAG)) {
                CropNRotateModel[] array = Utils.getParcelableArray(arguments,
                        CropNRotateModel.TAG, CropNRotateModel[].class);
                if (!Utils.isEmpty(array)) {
                    mIsPostprocessing = true;
                    Collections.addAll(models, array);
                }
            }
        } else {
            models = savedInstanceState.getParcelableArrayList(CropNRotateModel.TAG);
        }

        Context context = getContext();
        // The pager parent is looked up once, and every listener below uses this captured value.
        final PhotoChooserPagerFragment pagerFragment = getPagerParent();
        adapter = new PhotoChooserMultiSelectAdapter(context, template, models, savedInstanceState,
                new MultiChoiceController.OnMultiChoiceListener() {
                    @Override
                    public final void onSelectionStarted() {
                        // Selection callbacks can arrive after the fragment is gone, so each
                        // listener checks first and does nothing then.
                        if (Utils.isDead(PhotoMultiListFragment.this)) {
                            return;
                        }
                        if (pagerFragment != null) {
                            pagerFragment.onChooserSelected(PhotoMultiListFragment.this);
                        }
                    }

                    @Override
                    public final void onSelectionEnded() {
                        if (Utils.isDead(PhotoMultiListFragment.this)) {
                            return;
                        }
                        if (pagerFragment != null) {
                            pagerFragment.onChooserDeselected(PhotoMultiListFragment.this);
                        }
                    }

                    @Override
                    public final void onSelectionChanged(int count) {
                        if (Utils.isDead(PhotoMultiListFragment.this)) {
                            return;
                        }
                        if (pagerFragment != null) {
                            pagerFragment.updateSelectionCount(count);
                        }
                    }

                    @Override
                    public final void onSelectionBlocked() {
                        if (Utils.isDead(PhotoMultiListFragment.this)) {
                            return;
                        }
                        Utils.showToast(context, R.string.post_process_change_result_locked, ToastType.MESSAGE);
                    }
                }, new PhotoChooserMultiSelectAdapter.OnListInternalChangeListener() {
            @Override
            public final void onInternalChange() {
                if (Utils.isDead(PhotoMultiListFragment.this)) {
                    return;
                }

                // When no filled slot remains, the pager's action mode is refreshed; the initial
                // tab is reselected in either case.
                if (adapter != null && adapter.selectedCount == 0) {
                    updateParentPager();
                }

                refreshParentPager();
            }
        });

        recyclerView = view.findViewById(R.id.multi_select_list);
        // Dragging is handled by the adapter's own touch callback attached to this list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(adapter.touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.dragNDropListener = new DragNDropListener() {
            @Override
            public final void onItemMoved(int fromPosition, int toPosition) {
                if (Utils.isDead(PhotoMultiListFragment.this)) {
                    return;
                }

                AnalyticsEvent.selectedPhotoMoved(context, mIsPostprocessing,
                        template.legacyId, fromPosition, toPosition);

                refreshParentPager();
            }

            @Override
            public final boolean onDragStarted() {
                if (Utils.isDead(PhotoMultiListFragment.this)) {
                    return false;
                }
                if (adapter != null && adapter.multiChoiceController.selectedPositions.size() > 0) {
                    adapter.multiChoiceController.selectedPositions.clear();
                    updateParentPager();
                }
                return false;
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Resources resources = context.getResources();
        recyclerView.setLayoutManager(new SmoothScrollerManager(context));
        recyclerView.setNestedScrollingEnabled(false);

        int padding = resources.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        int divider = resources.getDimensionPixelSize(R.dimen.selected_preview_divider);
        // With no divider size, the edge padding goes on the RecyclerView itself and clipToPadding
        // is off so items scroll through it. Otherwise a decoration supplies both the divider and
        // the edge spacing.
        if (divider == 0) {
            recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
            recyclerView.setClipToPadding(false);
        } else {
            recyclerView.addItemDecoration(new ListSpacingItemDecoration(divider, padding, 0, padding, 0));
        }

        nextFab = view.findViewById(R.id.next_fab);
        TooltipCompat.setTooltipText(nextFab, nextFab.getContentDescription());
        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isDead(PhotoMultiListFragment.this)) return;
                // The button acts only when at least one slot is filled and both the adapter and
                // the pager exist.
                if (!hasSelection() || adapter == null || pagerFragment == null) {
                    return;
                }

                ArrayList<CropNRotateModel> selectedModels = adapter.getSelectedModels();

                // With more than one photo the whole list is shared as the image-stack transition
                // along with the button; a single photo shares only the button.
                final Pair<?, String>[] pairs = selectedModels.size() > 1
                        ? new Pair[]{
                        new Pair<>(recyclerView, context.getString(R.string.transition_image_stack)),
                        new Pair<>(nextFab, context.getString(R.string.transition_fab))}
                        : new Pair[]{
                        new Pair<>(nextFab, context.getString(R.string.transition_fab))};

                if (pagerFragment.client != null) {
                    pagerFragment.client.onPhotosChosenWithViews(selectedModels, (Pair<View, String>[]) pairs);
                }

                final ArrayList<ImageUriPair> pairs1 = new ArrayList<>(selectedModels.size());
                for (int i = 0; i < selectedModels.size(); i++) {
                    CropNRotateModel model = selectedModels.get(i);
                    //don't upload result/fixed images
                    if (model.isResult() || model.isFixed()) {
                        continue;
                    }
                    pairs1.add(model.uriPair);
                    String pair1String = model.uriPair.getLocalIdentifier(context);
                    final PendingPhotoSelectedEvent event = mPendingPhotoSelectedEvents.get(pair1String);
                    // An image with no recorded pending event is logged with an empty source,
                    // index 0 and null filter and AI fields.
                    String source = event != null ? event.source : "";
                    if (mIsPostprocessing) {
                        AnalyticsEvent.postprocessingPhotoSelected(context, template.legacyId, source, pair1String, i);
                    } else {
                        AnalyticsEvent.photoSelected(context, template.legacyId, source, pair1String,
                                (template instanceof CompositionModel)
                                        ? AnalyticsEvent.PhotoSelectedFor.Composition
                                        : AnalyticsEvent.PhotoSelectedFor.Default, 0,
                                event != null ? event.customResultIndex : 0, event != null ? event.filterName : null,
                                event != null ? event.aiType : null, event != null ? event.aiId : null);
                    }
                }

                // Only models that survived the result/fixed filter are uploaded, and only when
                // Utils.canStartUpload allows it.
                if (Utils.canStartUpload(context)) {
                    CacheAndUpload.startAll(context, pagerFragment.getUploadProgress(), pairs1, false,
                            AnalyticsInfo.create(template,
                                    AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                            AnalyticsEvent.ProcessingStage.UploadBg_1);
                }
            }
        });

        // Brings the first empty slot into view after setup.
        scrollToSelection();

        if (!Utils.isEmpty(models)) {
            // Posted to the button's message queue so the pager refresh runs after this setup
            // finishes, and only when there were models to show.
            nextFab.post(new Runnable() {
                @Override
                public void run() {
                    refreshParentPager();
                }
            });
        }
    }

    /**
     * Returns null when this fragment is not nested directly in a PhotoChooserPagerFragment; every
     * caller checks for that.
     */
    private PhotoChooserPagerFragment getPagerParent() {
        return (getParentFragment() instanceof PhotoChooserPagerFragment)
                ? ((PhotoChooserPagerFragment) getParentFragment())
                : null;
    }

    /**
     * Asks the pager to recompute its action mode, typically after the filled or selected count
     * changes.
     */
    final void updateParentPager() {
        if (Utils.isDead(this)) {
            return;
        }

        PhotoChooserPagerFragment pagerFragment = getPagerParent();
        if (pagerFragment != null) {
            pagerFragment.updateActionMode();
        }
    }

    /**
     * Only a multi-template pager is affected: it is told to select its initial tab again.
     * Single-template pagers and missing or dead pagers are left alone.
     */
    final void refreshParentPager() {
        if (Utils.isDead(this)) {
            return;
        }

        PhotoChooserPagerFragment pagerFragment = getPagerParent();
        if (pagerFragment != null) {
            if (!Utils.isDead(pagerFragment)) {
                if (pagerFragment.isMultiTemplate()) {
                    pagerFragment.selectInitialTab();
                }
            }
        }
    }

    @Override
    public void onAttachFragment(final Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hasPendingSelection()) {
            PhotoChooserPagerFragment pagerFragment = getPagerParent();
            if (pagerFragment != null) {
                pagerFragment.onChooserSelected(this);
                pagerFragment.updateSelectionCount(adapter.multiChoiceController.selectedPositions.size());
            }
        } else if (hasSelection()) {
            updateParentPager();
        }
    }

    /**
     * Returns true only when a multi-choice selection existed and was reset through the adapter.
     */
    public final boolean clearSelection() {
        if (adapter == null || adapter.multiChoiceController.selectedPositions.size() <= 0) {
            return false;
        }

        adapter.refreshMultiChoice();
        return true;
    }

    /**
     * Clears every multi-selected slot, then lets the adapter reset its multi-choice state. With
     * no adapter or no selection it only refreshes the pager's action mode.
     */
    public final void removeSelected() {
        if (Utils.isDead(this)) {
            return;
        }

        if (adapter != null) {
            List<Integer> list = adapter.multiChoiceController.selectedPositions;
            if (list.size() > 0) {
                int count = list.size();
                if (count <= 0) return;

                // Sorts the controller's own position list in place, then walks it from the
                // highest position down.
                Collections.sort(list);
                ListIterator<Integer> iterator = list.listIterator(count);

                while (iterator.hasPrevious()) {
                    int i = iterator.previous();
                    // Negative positions are skipped. A slot that is already empty is left alone,
                    // so selectedCount drops once per slot that actually held a model.
                    if (i < 0) continue;

                    final boolean removed = adapter.getItem(i) != null;
                    if (removed) {
                        adapter.selectedCount--;
                        // The slot is set to null instead of being removed, so other slots keep
                        // their positions and the list length stays the same.
                        adapter.items.set(i, null);
                        AnalyticsEvent.selectedPhotoRemoved(getContext(), mIsPostprocessing, template.legacyId, i);
                        adapter.notifyItemChanged(i);
                    }
                }
                refreshParentPager();
                adapter.refreshMultiChoice();
                return;
            }
        }

        updateParentPager();
    }

    /**
     * Compares filled slots with the adapter's item count. Without an adapter it reports no free
     * slot, and can optionally show the throttled message.
     */
    public final boolean hasFreeSlots(boolean showToast) {
        if (adapter != null && adapter.selectedCount < adapter.getItemCount()) {
            return true;
        }

        if (showToast) {
            showLockedToast();
        }
        return false;
    }

    /**
     * Shows the message at most once per 2500 ms, and the timestamp moves only when it is shown.
     * For example, calls at t=0, 1000 and 3000 ms show it at 0 and 3000. The host activity must be
     * a ToolbarActivity.
     */
    private void showLockedToast() {
        long now = System.currentTimeMillis();
        if (now - lastLockedToastTime > 2500) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Utils.showNoFreeSlotsMessage((ToolbarActivity) activity);
                lastLockedToastTime = System.currentTimeMillis();
            }
        }
    }

    private void scrollToSelection() {

        if (getResources().getBoolean(R.bool.tablet_layouts)) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (llm.getOrientation() == RecyclerView.VERTICAL) {
                //don't scroll the vertical items list on tablets
                return;
            }
        }

        // The target is the first empty slot clamped to the list. For example, with 4 items a
        // first empty position of 6 scrolls to 3, and a negative one scrolls to 0.
        int itemCount = adapter.getItemCount();
        int firstFreeSlot = adapter.getFirstEmptyPosition();

        recyclerView.smoothScrollToPosition(Math.min(itemCount - 1, Math.max(0, firstFreeSlot)));
    }

    /**
     * Places each model in turn: it is appended when every existing slot is filled, and otherwise
     * goes into the first null slot. At adapter.maxCount it shows the throttled message and drops
     * the rest. Each placed model also records a pending event keyed by its local identifier for
     * the next button.
     */
    public final void addPhotos(@NonNull List<CropNRotateModel> cropNRotateModels,
                                @NonNull String photoSelectedEventSource,
                                int customResultIndexForSelected, @Nullable String filterNameForSelected,
                                @Nullable String aiType, @Nullable String aiId) {
        final int size = cropNRotateModels.size();
        if (Utils.isDead(this) || size <= 0) {
            return;
        }

        final Context context = getContext();
        // Snapshot of the filled count before adding, used to detect the first fill and any
        // change.
        final int count = adapter.selectedCount;
        final boolean firstUpdate = count == 0;

        int cur;
        for (cur = 0; cur < size; cur++) {
            CropNRotateModel model = cropNRotateModels.get(cur);
            int position = -1;
            if (adapter.selectedCount < adapter.maxCount) {
                if (adapter.selectedCount >= adapter.maxCount) {
                    throw new ArrayIndexOutOfBoundsException("max child added");
                }
                // Given the slot invariant, selectedCount equals the list size only when no slot
                // is null. For example, items [A, null, B] with count 2 puts the model at index 1
                // rather than appending.
                final boolean append = adapter.selectedCount == adapter.items.size();
                adapter.selectedCount++;
                if (append) {
                    adapter.items.add(model);
                    position = adapter.items.size() - 1;
                } else {
                    // put the model into the first empty slot
                    for (int i = 0; i < adapter.items.size(); i++) {
                        if (adapter.items.get(i) == null) {
                            adapter.items.set(i, model);
                            position = i;
                            break;
                        }
                    }
                }
            }

            // position stays -1 only when capacity was reached, and then the loop stops for the
            // remaining models.
            if (position == -1) {
                showLockedToast();
                break;
            }

            AnalyticsEvent.selectedPhotoAdded(context, mIsPostprocessing,
                    template.legacyId, position);

            String uriStr = model.uriPair.getLocalIdentifier(context);
            PendingPhotoSelectedEvent event = new PendingPhotoSelectedEvent(
                    photoSelectedEventSource, //source
                    uriStr, customResultIndexForSelected, filterNameForSelected,
                    aiType, aiId);
            mPendingPhotoSelectedEvents.put(uriStr, event);
        }

        // cur is above 0 only if at least one model was placed, since a failure at the first model
        // breaks at cur 0.
        if (cur > 0) {
            adapter.notifyDataSetChanged();
            scrollToSelection();

            if (firstUpdate) {
                updateParentPager();
            }
        }

        // Once the template's slots are all filled and uploading is allowed, the next button is
        // clicked automatically.
        if (adapter.selectedCount != count) {
            refreshParentPager();

            if (getRemainingSlots() == 0 && Utils.canStartUpload(context) && nextFab != null) {
                nextFab.performClick();
            }
        }
    }

    /**
     * Fills in the remote uri of each selected photo that has none, from the recent list: a
     * recent row whose file is the photo's source gives its upload uri (the row id) and upload
     * size. The cursor must have the recent list's column layout.
     */
    public final void markDone(Cursor cursor) {
        if (Utils.isDead(this) || adapter == null || cursor == null || cursor.isClosed()) return;
        // Column positions are resolved once for the cursor's layout.
        final ColumnIndex.RecentPublic columns = ColumnIndex.RecentPublic.getInstance(cursor);
        for (CropNRotateModel model : adapter.items) {
            if (model == null || model.uriPair == null || model.uriPair.remote != null
                    || model.uriPair.source == null || model.uriPair.source.uri == null) {
                continue;
            }
            final String source = model.uriPair.source.uri.toString();
            // The cursor is rescanned from its first row for each model that lacks a remote uri,
            // and the first row whose file matches wins. An id that does not parse leaves remote
            // null but still ends the scan for that model.
            if (cursor.moveToFirst()) {
                do {
                    if (source.equals(cursor.getString(columns.file))) {
                        final Uri remote = Utils.parseUri(cursor.getString(columns.id));
                        if (remote != null) {
                            model.uriPair.remote = new SizedImageUri(remote,
                                    new Size(cursor.getInt(columns.uploadWidth), cursor.getInt(columns.uploadHeight)));
                        }
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * For example, a template with maxPhotos 4 and one filled slot gives 3. Without an adapter the
     * result is 0.
     */
    public final int getRemainingSlots() {
        return adapter == null
                ? 0
                : (template.maxPhotos - adapter.selectedCount);
    }

    public final boolean hasSelection() {
        return adapter != null && adapter.selectedCount > 0;
    }

    /**
     * Reports the adapter's first empty position, not its total item count.
     */
    public final int getAdapterCount() {
        return adapter != null
                ? adapter.getFirstEmptyPosition()
                : 0;
    }

    /**
     * Refers to multi-choice positions picked for removal, unlike hasSelection, which counts
     * filled slots.
     */
    public final boolean hasPendingSelection() {
        return adapter != null && adapter.multiChoiceController.selectedPositions.size() > 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapter != null) {
            // The list is saved with its null slots so positions come back unchanged, under the
            // key onViewCreated reads. The adapter receives the same bundle to restore its
            // multi-choice state.
            outState.putParcelableArrayList(CropNRotateModel.TAG, adapter.items);
            adapter.multiChoiceController.saveState(outState, PhotoChooserMultiSelectAdapter.MULTI_CHOICE_LIST_KEY);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // An unfinished task is cancelled with interruption when the view goes away.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    AsyncTask<Void, Void, Void> loadTask;

    /**
     * Returns false when nothing is filled. If the button is already visible and not hiding, it
     * returns true without restarting anything. Otherwise it makes the button visible, plays
     * fab_show, and then starts fab_anim when that ends, unless the fragment is gone by then.
     */
    public final boolean showFab() {
        if (Utils.isDead(this) || nextFab == null || !hasSelection()) {
            return false;
        }

        if (nextFab.getVisibility() == View.VISIBLE && !fabHiding) {
            return true;
        }

        nextFab.setVisibility(View.VISIBLE);
        nextFab.animate().cancel();
        fabHiding = false;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_show);
        anim.setInterpolator(new LinearOutSlowInInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Utils.isDead(PhotoMultiListFragment.this)) {
                    return;
                }
                nextFab.startAnimation(AnimationUtils.loadAnimation(
                        getContext(),
                        R.anim.fab_anim));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        nextFab.startAnimation(anim);
        return true;
    }

    /**
     * Returns false when nothing is filled, and true without animating when the button is not
     * visible. fabHiding stays true until the reversed animation ends.
     */
    public final boolean hideFab() {
        if (Utils.isDead(this) || nextFab == null || !hasSelection()) {
            return false;
        }

        if (nextFab.getVisibility() != View.VISIBLE) {
            return true;
        }

        nextFab.animate().cancel();
        fabHiding = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_show);
        // plays the show animation backwards
        anim.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float f) {
                // At f=0 the animation is at its end state and at f=1 at its start, which is how
                // the show animation runs in reverse.
                return 1f - f;
            }
        });
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabHiding = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        nextFab.startAnimation(anim);
        return true;
    }

    /**
     * Serializable so the map holding these events can be written into the saved-state bundle.
     */
    public static class PendingPhotoSelectedEvent implements Serializable {
        public final String source, localIdentifier, filterName, aiType, aiId;
        public final int customResultIndex;

        public PendingPhotoSelectedEvent(@NonNull String source, @NonNull String localIdentifier, int customResultIndex,
                                         @Nullable String filterName, @Nullable String aiType, @Nullable String aiId) {
            this.source = source;
            this.localIdentifier = localIdentifier;
            this.customResultIndex = customResultIndex;
            this.filterName = filterName;
            this.aiType = aiType;
            this.aiId = aiId;
        }
    }

    /**
     * Works on the caller's list of pairs whose second element is a model. The background step
     * removes from that list the models whose image is available, and onPostExecute empties every
     * slot that still holds one of the remaining models.
     */
    static class RemoveUnavailableTask extends AsyncTask<Void, Void, Void> {
        final List list;
        final PhotoMultiListFragment fragment;

        RemoveUnavailableTask(PhotoMultiListFragment fragment, List list) {
            super();
            this.fragment = fragment;
            this.list = list;
        }

        // keeps in the list only models whose image is not available yet,
        // waiting up to 5 seconds for recently added ones
        @Override
        protected Void doInBackground(Void[] nulls) {
            if (Utils.isDead(fragment) || isCancelled() || Utils.isEmpty(list)) {
                return null;
            }

            RecentImageSource imageSource = RecentImageSource.getInstance(fragment.getContext());
            Iterator<Pair<?, CropNRotateModel>> iterator = list.iterator();
            long delay = 0L;
            while (iterator.hasNext()) {
                Pair<?, CropNRotateModel> item = iterator.next();
                CropNRotateModel rotateModel = item.second;
                SizedImageUri recentImage = imageSource.getRecentImage(rotateModel.uriPair.source.uri);
                // An image counts as unavailable when it has no recent record, or when its uri is
                // not Uri.EMPTY and its path is not an existing file. An image with Uri.EMPTY as
                // its uri counts as available.
                if (recentImage == null || (!Uri.EMPTY.equals(recentImage.uri) && !new File(recentImage.uri.getPath()).isFile())) {
                    long delta = System.currentTimeMillis() - imageSource.getRecentDate(rotateModel.uriPair.source.uri);
                    // The task waits for the youngest record to reach 5 s. For example, records 1
                    // s and 3.5 s old give a delay of max(4000, 1500) = 4000 ms.
                    if (delta < 5 * 1000L) {
                        delay = Math.max(5 * 1000L - delta, delay);
                    }
                } else {
                    iterator.remove();
                }
            }

            // It sleeps only if some model is still unavailable. An interruption, such as
            // cancel(true), is caught and its stack trace printed.
            if (!Utils.isEmpty(list) && delay > 0L && delay <= 5 * 1000L) {
                try {
                    Thread.sleep(delay);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (Utils.isDead(fragment) || isCancelled()) {
                return;
            }

            if (fragment.adapter != null && fragment.adapter.selectedCount > 0
                    && list != null && list.size() > 0) {
                boolean anyRemoved = false;
                for (Pair<?, CropNRotateModel> pair : (List<Pair<?, CropNRotateModel>>) list) {
                    boolean removed;
                    do {
                        PhotoChooserMultiSelectAdapter adapter = fragment.adapter;
                        // The loop repeats until indexOf finds nothing, so a model that sits in
                        // several slots is cleared from each of them. Matching uses equals.
                        int index = adapter.items.indexOf(pair.second);
                        removed = index != -1;
                        if (removed) {
                            adapter.items.set(index, null);
                            adapter.selectedCount--;
                        }
                        anyRemoved |= removed;
                    } while (removed);
                }
                if (anyRemoved) {
                    fragment.adapter.notifyDataSetChanged();
                    // When the last filled slot is gone, the action mode is refreshed before the
                    // pager refresh.
                    if (fragment.adapter.selectedCount <= 0) {
                        fragment.updateParentPager();
                    }
                    fragment.refreshParentPager();
                }
            }
        }
    }
}
