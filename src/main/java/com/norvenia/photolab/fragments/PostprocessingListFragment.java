/*
 * Shows the bottom block of the post-processing screen: an optional horizontal tab strip and a
 * list that joins a no-effect item with the effect templates of the selected tab. onViewCreated
 * reads the arguments, builds both groups into one GroupRecyclerViewAdapter and starts a loader.
 * onCreateLoader picks a tab from the ResultInfo selection, and onLoadFinished fills the effect
 * group, re-syncs the selected effect with the activity and refreshes the highlight. Clicks are
 * passed to the hosting PostprocessingActivity. mResultInfo is the selection state shared by the
 * click handlers, the loader and the selection code. Bound effect URLs are collected per tab and
 * flushed on pause or on a tab change.
 */
package com.norvenia.photolab.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingNoEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingTabGroup;
import com.norvenia.photolab.controls.recycler.FilledLinearLayoutManager;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.loaders.PostprocessingCursorLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the loader callback for the template query, as the bind callback that reports each
 * shown effect, and as the resolver that adds parameters when collected views are sent.
 */
public class PostprocessingListFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<Pair<Cursor, List<TemplateModel>>>,
        PostprocessingEffectGroup.OnBindedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = Utils.getTag(PostprocessingListFragment.class);
    /**
     * Loader id used to start and restart the template loader; onLoadFinished ignores results from
     * any other id.
     */
    private static final int LOAD_ID = 1635147001;

    /**
     * Collects effect URLs keyed by tab position; this fragment supplies the extra send parameters
     * through appendAnalyticsParams.
     */
    final ContentViewsCollector<Integer, String> contentViews = new ContentViewsCollector<>("postprocessing_effects_collector", this, true);

    RecyclerView tabList;
    RecyclerView listView;

    PostprocessingTabGroup tabGroup;
    PostprocessingEffectGroup effectGroup;
    GroupRecyclerViewAdapter adapter;

    /**
     * The tab strip is shown only when there is more than one tab, but onCreateLoader and
     * updateSelection also index this array.
     */
    private PostprocessingTab[] tabs;

    @State
    protected ResultInfo mResultInfo;

    @State
    protected Postprocessing.Kind mPostprocessingKind;

    /**
     * Packs the template, the result and the kind into the arguments; onViewCreated reads them
     * back with the same EXTRA keys.
     */
    public static PostprocessingListFragment newInstance(TemplateModel model, ResultInfo resultInfo, Postprocessing.Kind kind) {
        PostprocessingListFragment fragment = new PostprocessingListFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, model);
        args.putParcelable(ResultInfo.EXTRA, resultInfo);
        args.putParcelable(Postprocessing.Kind.EXTRA, kind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        // Sends the collected effect views before the fragment leaves the foreground.
        contentViews.flush();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_bottom_block, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Captured by the tab click listener for its analytics event.
        TemplateModel template = bundle.getParcelable(TemplateModel.EXTRA);
        mPostprocessingKind = bundle.getParcelable(Postprocessing.Kind.EXTRA);
        // The kind is always read from the arguments, but the result only on first creation; on
        // recreation mResultInfo keeps the value it already holds.
        if (savedInstanceState == null) {
            mResultInfo = bundle.getParcelable(ResultInfo.EXTRA);
        }
        PostprocessingActivity activity = (PostprocessingActivity) getActivity();
        // The tab set depends on the kind and on the face status of the main result.
        tabs = Settings.getPostprocessingTabs(activity, mPostprocessingKind, mResultInfo.mainProcessingResult.faceStatus);

        tabList = view.findViewById(R.id.tab_list);
        final FilledLinearLayoutManager tabLinearLayoutManager = new FilledLinearLayoutManager(activity);
        tabList.setLayoutManager(tabLinearLayoutManager);

        // With zero or one tab there is nothing to switch, so the strip is hidden and tabGroup
        // stays null; later code treats a null tabGroup as this case.
        if ((tabs != null) && (tabs.length > 1)) {
            if (mResultInfo.getSelectedTabPosition().tabPosition == -1) {
                // Position -1 means no tab is chosen yet, so the first tab is chosen and its
                // legacy id is recorded, letting onCreateLoader match it by id later.
                mResultInfo.select(new ResultInfo.PostprocessingTabPosition(0, tabs[0].legacyId));
            }
            tabGroup = new PostprocessingTabGroup(activity, tabs, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
                    if (Utils.isFragmentGone(PostprocessingListFragment.this) || mResultInfo == null
                            || tabGroup == null) {
                        return;
                    }

                    int position = viewHolder.getAdapterPosition();
                    // getAdapterPosition returns -1 while the holder has no position; a click on
                    // the tab that is already selected does nothing.
                    if (position == -1 || position == mResultInfo.getSelectedTabPosition().tabPosition) {
                        return;
                    }

                    // Flushed before the selection changes, so URLs collected so far are sent
                    // under the tab that was showing.
                    PostprocessingListFragment.this.contentViews.flush();
                    PostprocessingTab tabModel = tabGroup.getTab(position);
                    if (tabModel == null) {
                        return;
                    }

                    // The source type is COMBO for composition templates and FX for all others.
                    AnalyticsEvent.postprocessingTabClicked(getContext(), template.legacyId, tabModel.legacyId, position, mPostprocessingKind, template instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX);
                    mResultInfo.select(new ResultInfo.PostprocessingTabPosition(position, tabModel.legacyId));

                    // restartLoader calls onCreateLoader again, which now reads the new tab from
                    // mResultInfo.
                    getLoaderManager().restartLoader(LOAD_ID, null, PostprocessingListFragment.this);
                }
            }, mResultInfo.mainProcessingResult.faceStatus);
            tabList.setAdapter(tabGroup);
            // Posted so the scroll runs after the strip is attached; the stored position is
            // range-checked against the item count before scrolling.
            tabList.post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isFragmentGone(PostprocessingListFragment.this)) return;

                    final int selectedTabPos = mResultInfo.getSelectedTabPosition().tabPosition;
                    if (selectedTabPos < 0 || tabGroup.getItemCount() <= selectedTabPos) {
                        return;
                    }

                    tabList.scrollToPosition(selectedTabPos);
                }
            });
        } else {
            tabList.setVisibility(View.GONE);
        }

        listView = view.findViewById(android.R.id.list);
        {
            final int listDividerSize = activity.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider);
            listView.addItemDecoration(new ListSpacingItemDecoration(listDividerSize));
        }

        // The no-effect group is added first, so it holds global position 0, which updateSelection
        // and onLoadFinished treat as no effect.
        ArrayList<GroupAdapter> groups = new ArrayList<>(2);

        PostprocessingNoEffectGroup noEffectGroup = new PostprocessingNoEffectGroup(activity, mResultInfo.mainProcessingResult.resultUri, mResultInfo.mainProcessingResult.trackingInfo, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
                // Also ignores a click on the no-effect item when it is already selected.
                if (Utils.isFragmentGone(PostprocessingListFragment.this) || adapter == null
                        || mResultInfo == null || adapter.selectedPosition == viewHolder.getAdapterPosition()) {
                    return;
                }

                FragmentActivity activity = getActivity();
                // Choosing no effect is passed to the activity through showProBanner with the
                // current effect position.
                if (activity instanceof PostprocessingActivity) {
                    ((PostprocessingActivity) activity).showProBanner(mResultInfo.getSelectedEffectPosition());
                }
            }
        }, new PostprocessingNoEffectGroup.OnException() {
            @Override
            public void onException(Exception e) {
                // Load failures of the main result image are reported to the activity together
                // with that result's URI.
                if (Utils.isFragmentGone(PostprocessingListFragment.this) || mResultInfo == null) {
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity instanceof PostprocessingActivity) {
                    ((PostprocessingActivity) activity).onImageLoadError(mResultInfo.mainProcessingResult.resultUri, e);
                }
            }
        });
        groups.add(noEffectGroup);

        effectGroup = new PostprocessingEffectGroup(activity, activity.getPostprocessingResultIds(),
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
                        if (Utils.isFragmentGone(PostprocessingListFragment.this) || mResultInfo == null) {
                            return;
                        }

                        final int adapterPosition = viewHolder.getAdapterPosition();
                        if (adapterPosition == -1) {
                            return;
                        }

                        // Maps the global list position to its group; clicks that do not land in
                        // the effect group are dropped.
                        final GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfo(adapterPosition);
                        if (info == null || info.adapter != effectGroup) {
                            return;
                        }
                        final TemplateModel template = effectGroup.getTemplateAt(info.positionInGroup);
                        if (template == null) {
                            return;
                        }

                        // A click on the selected item is ignored unless it is a finished
                        // multi-template whose last composition step has the same legacy id. In
                        // that case the photo chooser is reopened with that step's contents
                        // instead of processing again. Example: the selected item at position 3 is
                        // such a template, so composition is true and launchPhotoChooser runs.
                        boolean selected = adapter.selectedPosition == adapterPosition;
                        CompositionStep compositionStep = null;
                        if (selected && template.isMultiTemplate() && !mResultInfo.isInProgress()) {
                            compositionStep = mResultInfo.getLastResultEvent().getCompositionStep();
                        }
                        boolean composition = compositionStep != null
                                && Utils.stringEquals(template.legacyId, compositionStep.legacyId);
                        if (selected && !composition) {
                            return;
                        }

                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();
                            // Records the global adapter position together with the tab position,
                            // the tab id and the template id.
                            ResultInfo.PostprocessingPosition postprocessingPosition = new ResultInfo.PostprocessingPosition(
                                    tabPosition.tabPosition, tabPosition.tabLegacyId, info.position,
                                    template.legacyId, template);

                            if (composition) {
                                CropNRotateModel[] contents = compositionStep.contents.toArray(new CropNRotateModel[compositionStep.contents.size()]);
                                ((PostprocessingActivity) activity).launchPhotoChooser(postprocessingPosition, contents, true, ((PostprocessingEffectGroup.ItemHolder) viewHolder).image);
                            } else {
                                ((PostprocessingActivity) activity).processEffect(postprocessingPosition, false, ((PostprocessingEffectGroup.ItemHolder) viewHolder).image);
                            }
                        }
                    }
                });
        // Makes onBound report each bound effect URL to contentViews.
        effectGroup.bindedCallback = this;
        groups.add(effectGroup);

        adapter = new GroupRecyclerViewAdapter(groups);
        adapter.selectionChanged = true;

        // Runs after adapter is built, so updateSelection does not return early; it syncs the
        // progress flag and the tab highlight before the templates load.
        setResultInfo(mResultInfo);
        // initLoader reuses an existing loader with this id instead of starting a new query.
        getLoaderManager().initLoader(LOAD_ID, null, this);
    }

    @Override
    public final void onBound(String url) {
        if (Utils.isFragmentGone(this)) {
            return;
        }
        // Views are keyed by the selected tab position, or by -1 when there is no tab strip.
        Integer tabId = tabGroup == null ? -1 : tabGroup.selectedPosition;
        contentViews.add(tabId, url);
    }

    @Override
    public final void appendAnalyticsParams(StringBuilder sb) {
        // Labels the sent views "construct" for the CONSTRUCTOR kind and "postprocessing" for
        // every other kind.
        AnalyticsEvent.postprocessingContentViews(getContext(), mPostprocessingKind == Postprocessing.Kind.CONSTRUCTOR ? "construct" : "postprocessing", null, sb);
    }

    @Override
    public final Loader<Pair<Cursor, List<TemplateModel>>> onCreateLoader(int id, Bundle args) {
        PostprocessingTab tab = null;
        ResultInfo.PostprocessingTabPosition postprocessingPosition = mResultInfo.getSelectedTabPosition();
        if (postprocessingPosition.tabPosition == -1) {
            tab = tabs[0];
        } else {
            // The tab at the stored position is used if it is in range, not null and has the
            // stored legacy id; otherwise tabs are searched by legacy id. Example: stored (2, "x")
            // where tabs[2] has id "y" and tabs[0] has "x", so tabs[0] is loaded.
            if (!Utils.isEmpty(postprocessingPosition.tabLegacyId)) {
                if (postprocessingPosition.tabPosition >= tabs.length ||
                        (tab = tabs[postprocessingPosition.tabPosition]) == null ||
                        !postprocessingPosition.tabLegacyId.equals(tab.legacyId)) {
                    tab = null;
                    for (PostprocessingTab item : tabs) {
                        if (item != null && postprocessingPosition.tabLegacyId.equals(item.legacyId)) {
                            tab = item;
                            break;
                        }
                    }
                }
            }
            // If no tab matches, or the stored id is empty, the selection is reset to
            // NO_GROUP_TAB_POSITION and the first tab is loaded.
            if (tab == null) {
                mResultInfo.select(ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION);
                tab = tabs[0];
            }
        }

        return new PostprocessingCursorLoader(getContext(), tab, mResultInfo.mainProcessingResult.faceStatus);
    }

    @Override
    public final void onLoadFinished(Loader<Pair<Cursor, List<TemplateModel>>> loader, Pair<Cursor, List<TemplateModel>> data) {
        if (Utils.isFragmentGone(this) || loader == null || loader.getId() != LOAD_ID || data == null || data.second == null || mResultInfo == null) {
            return;
        }

        ResultInfo.PostprocessingPosition postprocessingPosition = mResultInfo.getSelectedEffectPosition();
        // Looked up before setTemplates replaces the effect group's templates.
        GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(postprocessingPosition.effectPosition);

        effectGroup.setTemplates(data.second);

        // Re-syncs only when the loaded tab is the one the current effect came from and that
        // effect was in the effect group.
        if (mResultInfo.getSelectedTabPosition().tabPosition == postprocessingPosition.tabPosition && positionInfo != null && positionInfo.adapter == effectGroup) {
            FragmentActivity activity = getActivity();
            if (activity instanceof PostprocessingActivity) {
                PostprocessingActivity postprocessingActivity = (PostprocessingActivity) activity;
                // Finds the selected template in the new data; effect position 0 or a missing
                // template counts as not found.
                int index = postprocessingPosition.effectPosition == 0 || postprocessingPosition.templateModel == null ? -1 : effectGroup.indexOf(postprocessingPosition.templateModel);
                // If the effect is no longer listed, the activity falls back to showProBanner with
                // the current selection.
                if (index == -1) {
                    postprocessingActivity.showProBanner(mResultInfo.getSelectedEffectPosition());
                } else {
                    int position = adapter.getGlobalPosition(effectGroup, index);
                    // If the template now sits at a different global position, it is reprocessed
                    // there. Example: stored at 4, now at index 1 of the group, so
                    // getGlobalPosition gives the new position and processEffect receives it.
                    // Global position 0 belongs to the no-effect group, so it leads to
                    // showProBanner instead.
                    if (position != -1 && position != postprocessingPosition.effectPosition) {
                        if (position == 0) {
                            postprocessingActivity.showProBanner(mResultInfo != null ? mResultInfo.getSelectedEffectPosition() : new ResultInfo.PostprocessingPosition(ResultInfo.PostprocessingTabPosition.NO_GROUP, null));
                        } else {
                            postprocessingPosition = new ResultInfo.PostprocessingPosition(postprocessingPosition.tabPosition, postprocessingPosition.tabLegacyId,
                                    position, postprocessingPosition.templateModel.legacyId,
                                    postprocessingPosition.templateModel);
                            postprocessingActivity.processEffect(postprocessingPosition, false, null);
                        }
                    }
                }
            }
        }

        // The list gets its adapter only here, after data has arrived; onLoaderReset detaches it
        // again.
        if (listView.getAdapter() != adapter) {
            listView.setAdapter(adapter);
        }
        // false because a load does not change the progress state.
        updateSelection(false);
    }

    @Override
    public final void onLoaderReset(Loader<Pair<Cursor, List<TemplateModel>>> loader) {
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    /**
     * Also called once from onViewCreated; info must not be null, since isInProgress is called on
     * it at once.
     */
    public final void setResultInfo(ResultInfo info) {
        mResultInfo = info;

        boolean progress = mResultInfo.isInProgress();
        // true only when the effect group exists and its progress flag differs from the result's.
        boolean changed = effectGroup != null && progress != effectGroup.showProgress;
        if (changed) {
            effectGroup.showProgress = progress;
        }

        updateSelection(changed);
    }

    private void updateSelection(boolean progressChanged) {
        if (mResultInfo == null || adapter == null) {
            return;
        }
        final ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();
        boolean needScrollToSelected = false;
        // Syncs the strip only when it is shown.
        if (tabGroup != null && tabs.length > 1) {
            final int tabPos = tabGroup.selectedPosition;
            // When the result has no tab selected, the first tab is highlighted only if the strip
            // has no highlight yet; any other mismatch moves the highlight and scrolls the list
            // afterwards.
            if (tabPosition.tabPosition == -1) {
                if (tabPos == -1) {
                    tabGroup.setSelectedPosition(0);
                }
            } else if (tabPos != tabPosition.tabPosition) {
                tabGroup.setSelectedPosition(tabPosition.tabPosition);
                needScrollToSelected = true;
            }
        }
        ResultInfo.PostprocessingPosition postprocessingPosition = mResultInfo.getSelectedEffectPosition();
        // Effect position 0 maps to 0 (no effect). A missing template, or an effect from another
        // tab, gives -1. Otherwise the template's index in the effect group is used. Example:
        // index 2 becomes getGlobalPosition(effectGroup, 2).
        int position = postprocessingPosition.effectPosition == 0
                ? 0 : postprocessingPosition.templateModel == null || postprocessingPosition.tabPosition != tabPosition.tabPosition
                ? -1 : effectGroup.indexOf(postprocessingPosition.templateModel);
        if (postprocessingPosition.effectPosition != 0 && position != -1) {
            position = adapter.getGlobalPosition(effectGroup, position);
        }

        // Only a real change updates the adapter; an unchanged position is refreshed only when
        // progress changed.
        if (adapter.selectedPosition != position) {
            adapter.setSelectedPosition(position);
        } else if (progressChanged && position != -1) {
            // re-select to refresh the selected item's progress state
            adapter.setSelectedPosition(-1);
            adapter.setSelectedPosition(position);
        }

        if (needScrollToSelected) {
            // After a tab change, scrolls to the selected effect, or to the top when none is
            // selected.
            listView.scrollToPosition(position == -1 ? 0 : position);
        }
    }

}
