/*
 * Shows a screen of premium compositions: a header row above a staggered grid of teaser feed items
 * that a Retrofit loader fetches. onViewCreated builds the header and content group adapters,
 * joins them in one embedded adapter and wires every click. onActivityCreated then starts the
 * loader, whose onSuccess fills the grid with up to 20 items and shows or hides the header. A tap
 * on the header and a tap on the floating watch button run the same purchase flow, and the button
 * fades in only once the grid has scrolled past its first position. Tapping a document item opens
 * the photo chooser for it.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.ProCompositionHeaderAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

import java.util.ArrayList;
import java.util.List;

public class ProCompositionFragment extends ToolbarFragment implements RetrofitLoader.Callback<List<TypedContent>> {
    public static final String TAG = Utils.getTag(ProCompositionFragment.class);

    /**
     * Outer adapter holding the header and content groups; the item click handler maps its
     * positions back to contentAdapter.
     */
    EmbeddedRecyclerViewAdapter adapter;
    TypedContentAdapter contentAdapter;
    StaggeredGridLayoutManager layoutManager;
    CompositionModel model;
    private ProCompositionHeaderAdapter headerAdapter;

    @Override
    public final void onSuccess(List<TypedContent> docs) {
        // Results that arrive after the fragment is no longer usable are dropped before any
        // adapter or view is touched.
        if (Utils.isFragmentDead(this)) {
            return;
        }
        // Null and empty lists both hide the header, but only null returns early, so an empty list
        // is still passed to setContents.
        final boolean empty = Utils.isEmpty(docs);
        setHeaderHidden(empty);
        if (docs == null) {
            return;
        }
        // Caps the grid at 20 items, so 35 results keep indexes 0 to 19; subList is a view over
        // the loader's list, not a copy.
        if (docs.size() > 20) {
            docs = docs.subList(0, 20);
        }
        contentAdapter.setContents(docs);

    }

    /**
     * The composition travels in the arguments Bundle under TemplateModel.EXTRA so it survives
     * re-creation; onViewCreated reads it back under the same key.
     */
    public static ProCompositionFragment newInstance(final CompositionModel model) {
        final ProCompositionFragment fragment = new ProCompositionFragment();
        final Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pro_composition, container, false);
    }

    @Override
    public void onViewCreated(final View vi, final Bundle savedInstanceState) {
        super.onViewCreated(vi, savedInstanceState);

        final Context context = getContext();
        final Resources res = context.getResources();
        // model is used only for the purchase analytics sent from the watch button and header
        // handlers.
        model = getArguments().getParcelable(TemplateModel.EXTRA);

        final View btnWatch = vi.findViewById(android.R.id.button2);
        btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFragmentDead(ProCompositionFragment.this)) {
                    return;
                }

                // The processor is created only when the host is a BaseActivity; with any other
                // host the tap does nothing.
                WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor processor = null;
                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    processor = new WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor(ProCompositionFragment.this, null, "pro_combo") {
                        @Override
                        public boolean buyPro() {
                            final BaseActivity ba = findActivity();
                            if (ba == null) {
                                return false;
                            }

                            AnalyticsEvent.trackProCompositionTap(ba, model.legacyId, "demo");

                            return super.buyPro();
                        }

                    };

                    // If no pro action is configured, or dispatching "callback:" plus that action
                    // returns false, buyPro is called directly, so the tap reaches either the
                    // configured action or the purchase flow.
                    String watchAdAction = Settings.getProAction(activity, "pro_combo");
                    if (Utils.isTextEmpty(watchAdAction) ||
                        !WebActionUriParser.dispatch("callback:" + watchAdAction, processor)) {
                        processor.buyPro();
                    }
                }
            }
        });
        final RecyclerView recyclerView = vi.findViewById(R.id.recyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The same dimension is read twice: getDimensionPixelOffset truncates it, while
        // padRecycler below rounds it up, so 7.5px gives a cellPadding of 7 and a padRecycler of
        // 8.
        final float originalPad = res.getDimension(R.dimen.mix_new_cell_padding);
        final int cellPadding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int columnNum = res.getInteger(R.integer.mix_col_num);

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vi.getLayoutParams();
        final int padRecycler = (int) Math.ceil(originalPad);
        // Pulls the root view outward by cellPadding on the left and by twice the rounded padding
        // on the right; with the 7.5px example that gives margins of -7 and -16.
        layoutParams.setMargins(-cellPadding, 0, -padRecycler * 2, 0);

        vi.setLayoutParams(layoutParams);

        layoutManager = new FixStaggeredGridLayoutManager(columnNum);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell is inset by cellPadding on all four sides, so neighbouring cells end
                // up 2 × cellPadding apart.
                outRect.set(cellPadding, cellPadding, cellPadding, cellPadding);
            }
        });

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int screenPortraitWidth = displayMetrics.widthPixels;
        final int screenPortraitHeight = displayMetrics.heightPixels;

        // Example: a width of 1080px, 2 columns and a padding of 8 give 540 − 8 = 532px per item.
        final int itemWidth = (screenPortraitWidth / columnNum) - cellPadding;

        final int toolbarHeight = Utils.dpToPx(82);
        final float itemHeight = screenPortraitHeight - toolbarHeight;
        // itemWidth is an int divided by a float, so the aspect is a fractional width-to-height
        // ratio rather than a truncated integer.
        final float itemAspect = itemWidth / itemHeight;
        final AdCellFetcher adCellFetcher = AdCellFetcher.getOrCreateInstance(context);

        contentAdapter = new TypedContentAdapter(context, itemWidth,
                adCellFetcher, FeedFragment.FeedType.TEASER.getAdapterId(),
                itemAspect, AdCellHolder.Layout.COMBO);
        contentAdapter.setHasStableIds(true);
        contentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView.ViewHolder holder, View view) {
                // adapter is null until the end of onViewCreated, and position lookups depend on
                // it.
                if (Utils.isFragmentDead(ProCompositionFragment.this) || ProCompositionFragment.this.adapter == null) {
                    return;
                }

                final int adapterPosition = holder.getAdapterPosition();
                // NO_POSITION means the holder is not currently bound to a position;
                // isClickBlocked also rejects taps that it treats as blocked.
                if (adapterPosition == RecyclerView.NO_POSITION || !adapter.isValidPosition(adapterPosition) || isClickBlocked()) {
                    return;
                }

                final GroupRecyclerViewAdapter.PositionInfo posInfo = adapter.getPositionInfo(adapterPosition);
                // Taps on header rows map to a different group adapter and are ignored here.
                if (posInfo == null || posInfo.adapter != contentAdapter || posInfo.positionInGroup < 0) {
                    return;
                }

                final int pos = posInfo.positionInGroup;

                final TypedContent content = contentAdapter.getContent(pos);
                if (content == null) {
                    return;
                }

                // Only DocModel items open the chooser; any other content type does nothing.
                if (!(content instanceof DocModel)) {
                    return;
                }

                final CompositionAPI.Doc doc = ((DocModel) content).doc;

                final CompositionModel compositionModel = new CompositionModel(context, doc, "procombo", null, -1);

                AnalyticsEvent.trackCompositionTap(context, compositionModel.getAnalyticId(), 0, null, null);
                // Records the tap time in lastClickTime before the chooser is launched.
                lastClickTime = SystemClock.elapsedRealtime();

                final Intent intent = NewPhotoChooserActivity.createIntent(context, compositionModel);
                // CLEAR_TOP reuses an existing chooser in the task and clears the activities above
                // it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starts false, so scrolling while the top of the list is on screen changes nothing
            // until the first switch to visible.
            boolean wasVisible;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final int firstPosition = FixStaggeredGridLayoutManager.findFirstCompletelyVisibleItemPosition(
                        layoutManager.findFirstCompletelyVisibleItemPositions(null));
                // The first fully visible positions of all columns are reduced to one; position 0
                // is the top row of the combined list, so 0 hides the button and a value such as 3
                // shows it.
                final boolean visible = firstPosition != RecyclerView.NO_POSITION && firstPosition != 0;
                if (visible == wasVisible) {
                    return;
                }
                btnWatch.clearAnimation();
                // Alpha is set to 0 before the button becomes visible, so the fade-in starts from
                // transparent instead of flashing.
                if (visible && btnWatch.getVisibility() != View.VISIBLE) {
                    btnWatch.setAlpha(0f);
                    btnWatch.setVisibility(View.VISIBLE);
                }
                btnWatch.animate().alpha(visible ? 1f : 0f).setDuration(300L)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (Utils.isFragmentDead(ProCompositionFragment.this)) {
                                    return;
                                }
                                // The button is set to GONE only after the fade-out ends, and only
                                // while the fragment is still alive.
                                if (!visible) {
                                    btnWatch.setVisibility(View.GONE);
                                }
                            }
                        })
                        .start();
                wasVisible = visible;
            }
        });

        final List<GroupAdapter> groupAdapters = new ArrayList<>(4);
        headerAdapter = new ProCompositionHeaderAdapter(context);
        headerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isFragmentDead(ProCompositionFragment.this)) {
                    return;
                }

                WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor processor = null;
                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    processor = new WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor(ProCompositionFragment.this, null, "pro_combo") {
                        @Override
                        public boolean buyPro() {
                            final BaseActivity ba = findActivity();
                            if (ba == null) {
                                return false;
                            }

                            AnalyticsEvent.trackProCompositionTap(ba, model.legacyId, "demo");

                            return super.buyPro();
                        }

                    };

                    String watchAdAction = Settings.getProAction(activity, "pro_combo");
                    if (Utils.isTextEmpty(watchAdAction) ||
                        !WebActionUriParser.dispatch("callback:" + watchAdAction, processor)) {
                        processor.buyPro();
                    }
                }
            }
        });
        // The header is added before the content, so it takes the top positions of the combined
        // list.
        groupAdapters.add(headerAdapter);
        groupAdapters.add(contentAdapter);
        adapter = new EmbeddedRecyclerViewAdapter(groupAdapters);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Only doc item holders carry an image; clearing their Glide request stops a
                // pending load from landing in a recycled view.
                if (!(holder instanceof TypedContentAdapter.FxDocItemHolder)) {
                    return;
                }

                final TypedContentAdapter.FxDocItemHolder h = (TypedContentAdapter.FxDocItemHolder) holder;
                Glide.with(ProCompositionFragment.this).clear(h.image);
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader id 78987 must match the one destroyed in onError.
        RetrofitLoaderManager.initLoader(getLoaderManager(), 78987, this);
    }

    @Override
    public final RetrofitLoader<List<TypedContent>, CompositionAPI> createLoader() {
        FragmentActivity context = getActivity();
        // Requests the TEASER feed, with the other arguments left at -1 or null.
        return new FeedLoader(context, RestClient.getClient(context), FeedFragment.FeedType.TEASER, -1, -1, null, null, -1L, null);
    }

    @Override
    public final void onError(Exception ex) {
        getLoaderManager().destroyLoader(78987);
        // A failed load leaves no content, so the header is hidden as it is for an empty result.
        setHeaderHidden(true);
    }


    private void setHeaderHidden(final boolean hide) {
        // headerAdapter is null until onViewCreated builds it, so loader callbacks that arrive
        // earlier are ignored.
        if (headerAdapter == null) {
            return;
        }

        headerAdapter.setVisible(!hide);
    }

}
