/*
 * Shows one scrolling grid of mixed content (templates, categories, links, saved documents and ad
 * cells) for the content type and id passed in its arguments. onViewCreated picks the layout
 * manager, spacing decoration and ad cell shape from the content type, the "is_mixed" flag and a
 * settings switch. It then builds a TypedContentAdapter inside an EmbeddedRecyclerViewAdapter and
 * starts a loader keyed by getCombinedId. onLoadFinished rearranges ad entries for the full-span
 * grid, passes the list to the adapter and attaches the wrapper on first load. Bound item ids are
 * gathered by viewsCollector and sent on pause, and taps are routed by model type.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ProBannerActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.loaders.ContentCursorLoader;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

public class ContentListFragment extends ToolbarFragment implements
        LoaderManager.LoaderCallbacks<Pair<Cursor, List<TypedContent>>>,
        TypedContentAdapter.OnBindedCallback, MainTabsFragment.OnPageSelectedListener, ContentViewsCollector.SendResolver {

    public static final String TAG = Utils.getShortTag(ContentListFragment.class);

    /**
     * Read from the arguments in onViewCreated before initLoader runs, because getCombinedId and
     * the loader bundle are built from these values.
     */
    int contentType;
    private int contentId;
    String legacyId;
    private EmptyRecyclerView recyclerView;
    TypedContentAdapter contentAdapter;
    EmbeddedRecyclerViewAdapter embeddedAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Gates taps in the item click listener through isAllowed.
     */
    final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * Collects each bound item id under contentId; this fragment acts as the SendResolver, adding
     * source params through appendAnalyticsParams.
     */
    private final ContentViewsCollector<Integer, String> viewsCollector = new ContentViewsCollector<>("effects_collector", this, true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.templ_list, container, false);
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        MainActivity activity = (MainActivity) getActivity();
        final Resources resources = activity.getResources();
        Bundle args = getArguments();
        contentType = args.getInt("content_type");
        contentId = args.getInt("content_id");
        legacyId = args.getString("legacy_id");
        final boolean mixedOnlyTemplates = args.getBoolean("is_mixed", false);

        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // With change animations off, item updates such as ad refreshes rebind in place without a
        // crossfade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        final int spacing;
        final boolean isWithOriginalTemplate = Settings.withOriginalTemplateStyle(activity);
        final boolean singleSize;
        // Example: with the original template style, every type except 2400000 uses single-size
        // cells. Otherwise only "is_mixed" lists or type 2300000 do.
        if (isWithOriginalTemplate) {
            singleSize = contentType != 2400000;
        } else {
            singleSize = mixedOnlyTemplates || contentType == 2300000;
        }
        AdCellHolder.Layout adLayout;
        // Type 2400000 gets portrait ads; a non-mixed list in the newer style gets square ads; the
        // remaining cases get the combo layout.
        if (contentType == 2400000) {
            adLayout = AdCellHolder.Layout.PORTRAIT;
        } else if (!mixedOnlyTemplates && !isWithOriginalTemplate) {
            adLayout = AdCellHolder.Layout.SQUARE;
        } else {
            adLayout = AdCellHolder.Layout.COMBO;
        }

        int columns = getResources().getInteger(R.integer.grid_col_num);
        // Single-size lists use the staggered grid. The others use FullSpanGridLayoutManager,
        // which onLoadFinished needs for placing ad cells.
        if (singleSize) {
            layoutManager = new FixStaggeredGridLayoutManager(columns);
        } else {
            layoutManager = new FullSpanGridLayoutManager(activity, columns);
        }
        recyclerView.setLayoutManager(layoutManager);

        final RecyclerView.ItemDecoration itemDecoration;
        final int divider;
        final int edge;

        if (contentType == 2400000) {
            divider = resources.getDimensionPixelSize(R.dimen.group_grid_divider);
            edge = resources.getDimensionPixelSize(R.dimen.group_grid_edge);

            // Only this branch can make spacing positive. Example: edge 12 and divider 4 give 8 px
            // of side padding, applied below.
            spacing = (edge - divider);

            itemDecoration = new FullSpanGridSpacingItemDecoration(
                    columns, divider, true, edge, false);
        } else if (singleSize) {
            divider = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
            edge = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);

            spacing = 0;
            final DisplayMetrics dm = getResources().getDisplayMetrics();
            final int width = dm.widthPixels;
            final int height = dm.heightPixels;

            final int extra = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
            final int pieces = resources.getInteger(R.integer.mix_col_num);

            // Stretch the grid past the screen edges so that every column gets the same whole pixel width
            int size = (int) Math.ceil((width + extra * 2) / ((float) pieces));
            // Pixels the last column sticks out past the right edge. Example: width 1080, extra 8,
            // pieces 3 gives size ceil(1096 / 3) = 366 and 366 * 3 - 1080 - 8 = 10.
            final int extraEndPadding = size * pieces - width - extra;

            // The negative margins widen the parent by extra on the left and extraEndPadding on
            // the right. The parent's layout params must be MarginLayoutParams or the cast fails.
            final ViewGroup parent = (ViewGroup) recyclerView.getParent();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            lp.setMargins(-extra, 0, -extraEndPadding, 0);

            parent.setLayoutParams(lp);

            // Every cell gets extra on all four sides, so neighbouring cells sit 2 * extra apart.
            // The outer extra on the left is cancelled by the negative margin.
            itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(extra, extra, extra, extra);
                }
            };
        } else {
            divider = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
            edge = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);

            spacing = 0;
            itemDecoration = new FullSpanProportionalGridSpacingItemDecoration(
                    columns, divider, edge);
        }
        recyclerView.addItemDecoration(itemDecoration);

        // Padding with clipToPadding off lets items scroll through the side gutters instead of
        // being cut at them.
        if (spacing > 0) {
            recyclerView.setPadding(spacing, 0, spacing, 0);
            recyclerView.setClipToPadding(false);
        }

        List<GroupAdapter> adapters = new ArrayList<>(4);

        AdCellFetcher adsFetcher = AdCellFetcher.bindActivity(
                activity.getApplicationContext(), activity);

        // Example: screen width 1080, edge 16, divider 8 and 3 columns give 1080 - 32 + 8 = 1056.
        // That is 352 per column, and 344 after removing the divider, which is the item width
        // handed to the adapter.
        final int pageContentWidth = Utils.getScreenSize(activity).x - (edge << 1) + divider;
        float itemWidth = pageContentWidth / (float) columns;
        itemWidth -= divider;

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        // Example: width 1080, divider 8 and 3 columns give gridWidth 1096 and cellWidth
        // ceil(365.33) = 366. With height 1920 and a 246 px top bar, aspectRatio = 366 / 1674,
        // about 0.219.
        final int gridWidth = divider * 2 + screenWidth;
        final int cellWidth = (int) Math.ceil(gridWidth / (float) columns);
        final int topbarHeight = Utils.dpToPx(82);
        final float aspectRatio = cellWidth / (float) (screenHeight - topbarHeight);

        contentAdapter = new TypedContentAdapter(activity, (int) itemWidth, adsFetcher, getCombinedId(), aspectRatio, adLayout);
        contentAdapter.bindedCallback = this;
        contentAdapter.compactTitles = mixedOnlyTemplates;
        contentAdapter.setOnItemClickListener(mItemClickListener);
        adapters.add(contentAdapter);

        // The wrapper holds a single group, contentAdapter. Click positions are mapped back
        // through getPositionInfo.
        embeddedAdapter = new EmbeddedRecyclerViewAdapter(adapters);
        embeddedAdapter.setHasStableIds(true);

        // Only category lists set the toolbar title. The activity's model title is preferred, and
        // the EXTRA_TITLE argument is used when the activity has none.
        if (!isNotCategory()) {
            CategoryModel model = activity.getCategoryModel(contentId);
            String title = model != null ? model.title : args.getString(Intent.EXTRA_TITLE);

            activity.clearTitleImage();
            activity.setTitleText(LocalizedString.getLocalized(activity, title), 0);
        }

        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("content_type", contentType);
        loaderArgs.putInt("content_id", contentId);
        loaderArgs.putString("legacy_id", legacyId);

        // The loader id equals getCombinedId, and onLoadFinished drops any result whose loader id
        // differs.
        getLoaderManager().initLoader(getCombinedId(), loaderArgs, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Category lists call onPageSelected themselves on resume, so their ads are synced and
        // refreshed each time they come back.
        if (contentType == 2300000) {
            onPageSelected();
        }
    }

    @Override
    public void onPause() {

        FragmentActivity activity = getActivity();
        // Views are sent only when the activity exists and either is not a MainActivity or reports
        // its web banner stopped; in other cases they stay in the collector.
        if (activity != null
                && (!(activity instanceof MainActivity)
                || ((MainActivity) activity).isWebBannerStopped())) {
            viewsCollector.send();
        }

        super.onPause();
    }

    @Override
    public final void onBinded(String id) {
        // Bind callbacks that arrive after the fragment is dead are dropped, so no views are
        // recorded for it.
        if (Utils.isFragmentDead(this)) return;

        viewsCollector.add(contentId, id);
    }

    @Override
    public final void appendAnalyticsParams(StringBuilder sb) {
        // A null legacyId falls to "categories", since "recommended".equals(null) is false.
        AnalyticsEvent.appendSourceParams(getContext(), "recommended".equals(legacyId) ? "recommended" : "categories", Integer.toString(contentId), sb);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and clearing contents before release lets the wrapper free its
        // groups. Nulling it makes onLoadFinished and the click listener return early until a new
        // view builds a new one.
        super.onDestroyView();
        if (embeddedAdapter != null) {
            recyclerView.setAdapter(null);
            contentAdapter.setContents(null);
            embeddedAdapter.release();
            embeddedAdapter = null;
        }
    }

    @Override
    public final Loader<Pair<Cursor, List<TypedContent>>> onCreateLoader(int id, Bundle args) {
        int type = args.getInt("content_type");
        int categoryId = args.getInt("content_id");
        String legacyId = args.getString("legacy_id");
        // The loader is built only from the bundle given to initLoader, not from the fragment's
        // fields.
        return (Loader) new ContentCursorLoader(getContext(), type, categoryId, legacyId);
    }

    @Override
    public final void onLoadFinished(Loader<Pair<Cursor, List<TypedContent>>> loader, Pair<Cursor, List<TypedContent>> data) {
        // Results that arrive after death, come from another loader id or are null are ignored.
        if (Utils.isFragmentDead(this)
                || loader == null || loader.getId() != getCombinedId()
                || data == null) {
            return;
        }

        List<TypedContent> contents = data.second;
        if (contents == null || embeddedAdapter == null) {
            return;
        }

        try {
            // Ad rearranging applies only to the full-span grid; the staggered grid takes the list
            // unchanged. The first pass records ad positions in ascending order.
            if (layoutManager instanceof FullSpanGridLayoutManager) {
                FullSpanGridLayoutManager flm = (FullSpanGridLayoutManager) layoutManager;
                List<Integer> adIndexes = null;
                for (int i = 0; i < contents.size(); i++) {
                    TypedContent content = contents.get(i);
                    if (content instanceof AdScrollModel) {
                        if (adIndexes == null) adIndexes = new ArrayList<>();
                        adIndexes.add(i);
                    }
                }

                // Cleared on every load so full-span marks from an earlier list do not carry over;
                // the list is copied before edits so the loader's own list stays untouched.
                flm.fullSpanRects.clear();
                if (!Utils.isCollectionEmpty(adIndexes)) {
                    contents = new ArrayList<>(contents);
                    int spanCount = flm.getSpanCount();
                    int removed = 0;
                    for (Integer index : adIndexes) {
                        if (spanCount > 2) {
                            // Each earlier removal shifts later items one place left, so removed
                            // is subtracted. Example: ads at 4 and 9 remove index 4, then index 8.
                            contents.remove(index.intValue() - removed++);
                        } else {
                            // A full-span ad cell is moved to the start of its row
                            int fixedIndex = index;
                            // Example: spanCount 2 and an ad at 5 give 5 % 2 = 1. The ad moves to
                            // 4 and is marked full span, and the item that was at 4 shifts to 5.
                            if (index % spanCount != 0) {
                                TypedContent model = contents.remove(index.intValue());
                                fixedIndex = index - index % spanCount;
                                contents.add(fixedIndex, model);
                            }
                            flm.markFullSpan(fixedIndex);
                        }
                    }
                }
            }

            contentAdapter.setContents(contents);
            // The wrapper is attached only on the first load, so later reloads just swap contents.
            if (recyclerView.getAdapter() != embeddedAdapter) {
                recyclerView.setAdapter(embeddedAdapter);
            }

            // An empty category sends the user back to the default page instead of showing a blank
            // grid.
            if (!isNotCategory() && contents.isEmpty()) {
                Log.w(TAG, "Load category with empty content. Go Home (showDefaultPage)");
                // Posted so showDefaultPage runs after the current layout pass. The fragment may
                // be dead by then, hence the check inside.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isFragmentDead(ContentListFragment.this)) return;
                        ((MainActivity) getActivity()).showDefaultPage();
                    }
                });
            }
        } catch (Throwable e) {
            // getCategoryId gives -1 here for lists that are not categories.
            Log.i(TAG, "TemplateGroupId=" + getCategoryId(), e);
        }
    }

    @Override
    public final void onLoaderReset(Loader<Pair<Cursor, List<TypedContent>>> loader) {
        // Clears the adapter without calling release, unlike onDestroyView.
        if (embeddedAdapter != null) {
            recyclerView.setAdapter(null);
            contentAdapter.setContents(null);
            embeddedAdapter = null;
        }
    }

    /**
     * Returns content_id only for type 2300000, and -1 for other types, missing arguments or a
     * missing id.
     */
    public final int getCategoryId() {
        Bundle args = getArguments();
        if (args != null && args.getInt("content_type") == 2300000) {
            return args.getInt("content_id", -1);
        }
        return -1;
    }

    /**
     * Writes the same keys that onViewCreated reads, including the "is_mixed" flag that selects
     * single-size cells and compact titles.
     */
    public static Bundle newContentArguments(int contentType, int contentId, String legacyId, boolean isMixedTemplates) {
        Bundle args = new Bundle();
        args.putBoolean("is_mixed", isMixedTemplates);
        args.putInt("content_type", contentType);
        args.putInt("content_id", contentId);
        args.putString("legacy_id", legacyId);
        return args;
    }

    /**
     * A null category leaves out legacy_id and the title, so onViewCreated can then take a title
     * only from the activity's model.
     */
    public static Bundle newCategoryArguments(int categoryId, CategoryModel category) {
        Bundle args = new Bundle();
        args.putInt("content_type", 2300000);
        args.putInt("content_id", categoryId);
        if (category != null) {
            args.putString("legacy_id", category.legacyId);
            args.putInt("news", category.newCount);
            args.putString(Intent.EXTRA_TITLE, category.title);
        }
        return args;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isNotCategory() {
        Bundle args = getArguments();
        if (args == null) return false;
        return args.getInt("content_type") != 2300000;
    }

    @Override
    public final void onPageSelected() {
        if (Utils.isFragmentDead(this)) return;
        if (!Utils.ensureUnlocked(getContext())) return;

        if (contentAdapter != null) {
            contentAdapter.syncAdFetcher();
            contentAdapter.refreshAds();
        }
    }

    /**
     * Runs only when ensureUnlocked passes and an AdCellFetcher instance exists.
     */
    private static void refreshExpiredAds(Context context) {
        if (Utils.ensureUnlocked(context)) {
            AdCellFetcher fetcher = AdCellFetcher.getInstance();
            if (fetcher != null) {
                fetcher.refreshExpired();
            }
        }
    }

    @Override
    public final void onPageDeselected() {
    }

    /**
     * Bitwise OR of type and id. Example: 2300000 | 5 = 2300005, because the low five bits of
     * 2300000 are zero.
     */
    private int getCombinedId() {
        return contentType | contentId;
    }

    /**
     * Ignores taps while dead, not resumed, blocked by actionBlocker or after the adapters are
     * released. Ad cells open the pro banner; other cells are routed by model class.
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @SuppressLint("SwitchIntDef")
        public void onItemClick(final RecyclerView.ViewHolder vh, View view) {
            if (Utils.isFragmentDead(ContentListFragment.this) || !isResumed() || !actionBlocker.isAllowed()
                    || contentAdapter == null || embeddedAdapter == null) {
                return;
            }

            int position = vh.getAdapterPosition();
            // Stale holders report NO_POSITION, and isClickBlocked can veto a tap even when the
            // position is valid.
            if (position == RecyclerView.NO_POSITION || !embeddedAdapter.isValidPosition(position) || isClickBlocked()) {
                return;
            }

            Activity activity = getActivity();

            if (vh instanceof TypedContentAdapter.AdItemHolder || vh instanceof TypedContentAdapter.AdScrollItemHolder) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).openProBanner("native_cell");
                    lastClickTime = SystemClock.elapsedRealtime();
                }
                return;
            }

            GroupRecyclerViewAdapter.PositionInfo info = embeddedAdapter.getPositionInfo(position);
            // Maps the flat wrapper position to a position inside contentAdapter; taps on any
            // other group are ignored.
            if (info == null || info.adapter != contentAdapter || info.positionInGroup < 0) return;
            TypedContent model = contentAdapter.getContent(info.positionInGroup);
            if (model == null) return;

            if (model instanceof TemplateModel) {
                TemplateModel template = (TemplateModel)model;

                AnalyticsEvent.TemplateSelectedFrom from = null;
                // Only tab (2200000) and category (2300000) lists send the template-selected
                // event.
                switch (contentType) {
                     case 2200000: from = AnalyticsEvent.TemplateSelectedFrom.Tab; break;
                     case 2300000: from = AnalyticsEvent.TemplateSelectedFrom.Category; break;
                }
                if (from != null) AnalyticsEvent.sendTemplateSelected(activity, template.legacyId, from, legacyId);

                // When ensureUnlockedInApp passes, a pro template opens the pro screen. Without a
                // network a toast is shown. Otherwise the photo chooser opens with a
                // shared-element transition from the cell image.
                if (Utils.ensureUnlockedInApp(activity) && template.isPro) {
                    refreshExpiredAds(activity);
                    activity.startActivity(ProBannerActivity.createIntent(activity));
                    lastClickTime = SystemClock.elapsedRealtime();
                } else if (!Utils.isNetworkConnected(activity)) {
                    Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                } else {
                    refreshExpiredAds(activity);

                    Intent intent = NewPhotoChooserActivity.createLazyIntent(activity, template);

                    // Assumes template cells are bound with FxDocItemHolder; any other holder
                    // throws ClassCastException here.
                    TypedContentAdapter.FxDocItemHolder holder = (TypedContentAdapter.FxDocItemHolder) vh;
                    holder.markPending();

                    ActivityCompat.startActivity(activity, intent,
                            Utils.makeTransitionOptions(activity, holder.image).toBundle());
                    lastClickTime = SystemClock.elapsedRealtime();
                }
            } else if (model instanceof CategoryModel) {
                final CategoryModel category = (CategoryModel) model;
                if (!TextUtils.isEmpty(category.legacyId)) {
                    AnalyticsEvent.sendCategorySelected(activity, category.legacyId, AnalyticsEvent.CategorySelectedFrom.CATEGORIES);
                }
                // Promo categories still send the analytics event but do not navigate.
                if (category.isPromo()) {
                    return;
                }
                // The category id is narrowed to int both for the arguments and for selectContent.
                Bundle args = newCategoryArguments((int) category.id, category);
                ((MainActivity)activity).selectContent((int)category.id, args);
            } else if (model instanceof LinkModel) {
                // Link handling is left to the model itself, and only on a BaseActivity host.
                if (activity instanceof BaseActivity) {
                    ((LinkModel) model).onClick((BaseActivity) activity, ContentListFragment.this);
                }
            } else if (model instanceof DocModel) {
                if (vh instanceof TypedContentAdapter.FxDocItemHolder) {
                    final CompositionAPI.Doc doc = ((DocModel) model).doc;
                    // Documents marked deleted, or cells whose image has not loaded, are ignored.
                    if (doc.markDeleted) return;
                    TypedContentAdapter.FxDocItemHolder holder = (TypedContentAdapter.FxDocItemHolder) vh;
                    if (!holder.loaded) return;
                    CompositionModel composition = new CompositionModel(
                            activity, doc, "mix", null, -1);
                    // The composition is flagged outdated before it is handed to the chooser
                    // intent.
                    composition.outdated = true;

                    AnalyticsEvent.sendOpenEvent(activity, composition.getAnalyticId(), -1, null, null);

                    Intent intent = NewPhotoChooserActivity.createLazyIntent(activity, composition);
                    holder.markPending();

                    ActivityCompat.startActivity(activity, intent,
                            Utils.makeTransitionOptions(activity, holder.image).toBundle());
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Expired ads are refreshed after the chooser is started, unlike the template
                    // path, which refreshes first.
                    refreshExpiredAds(activity);
                }
            }
        }
    };

}
