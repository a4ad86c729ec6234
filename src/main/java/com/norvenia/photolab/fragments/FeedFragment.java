/*
 * Shows a paged staggered grid of feed content (docs, links, ad cells) for one FeedType, loading
 * it through loader id 0, whose FeedLoader is built in createLoader. onViewCreated builds the view
 * from the arguments written by the static factories, embedding the content adapter after an
 * optional repost header or builder cell. Loading is started from onActivityCreated, onStart,
 * onPageSelected, pull-to-refresh, reaching the end of the list, a retry or a connectivity event.
 * Results return through onSuccess or onError, which update the adapter, the refresh spinner and
 * the parent fragment. Image-load callbacks feed a views collector that sends on pause and drops
 * unsent ids on stop, while EventBus events keep likes and top padding in sync while the fragment
 * is started.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.ComboBuilderAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.RepostHeaderAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.ContentUniqueFetcher;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;

import icepick.State;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own loader callback, image-load callback, page-selection listener and send resolver
 * for the views collector, so all feed state lives in this fragment's fields.
 */
public class FeedFragment extends ToolbarFragment implements TypedContentAdapter.OnImageLoadedCallback,
        MainTabsFragment.OnPageSelectedListener, RetrofitLoader.Callback<List<TypedContent>>, ContentViewsCollector.SendResolver {

    /**
     * Implemented by a parent fragment that wants the feed type and item count after each
     * successful load that returns non-null data.
     */
    public interface FeedChangedListener {
        void onFeedChanged(FeedType feedType, int size);
    }

    public static final String TAG = Utils.getTag(FeedFragment.class);

    /**
     * Argument key for a tab's legacy string id, which createLoader uses as the loader key for TAB
     * feeds.
     */
    private static final String ARG_LEGACY_ID = "legacy_id";

    public static final String ARG_HASHTAG = "extra_hashtag";
    /**
     * Argument key for a long mix id that createLoader copies into legacyId, falling back to -1
     * when absent.
     */
    public static final String ARG_LEGACY_MIX_ID = "extra_legacy_id";

    /**
     * Milliseconds onPageSelected waits before retrying while the hosting ToolbarActivity reports
     * that it is loading.
     */
    private static final long DELAY = 500;

    private EmptyRecyclerView recyclerView;
    private View emptyView;

    /**
     * Restored by the generated Icepick injector; onViewCreated only takes the mode from arguments
     * when there is no saved state, so a restored mode wins over the factory value.
     */
    @State
    protected FeedMode mFeedMode;

    /**
     * Collects ids of docs whose images loaded, keyed by feed type; onPause sends them and onStop
     * removes the unsent ones from the shared unique-id set.
     */
    private final ContentViewsCollector<FeedType, Long> viewsCollector = new ContentViewsCollector<>("combos_collector", this, false);

    SwipeRefreshLayout refreshLayout;
    FeedType feedType;
    /**
     * Set directly by newHashtagInstance, otherwise filled from ARG_HASHTAG in createLoader; it is
     * also passed to CompositionModel and analytics.
     */
    String hashtag = null;
    /**
     * -1 means not read yet; createLoader copies ARG_LEGACY_MIX_ID into it only while it is still
     * -1.
     */
    private long legacyId = -1L;
    /**
     * True from a load-more request until onSuccess or onError; the scroll listener checks it
     * first so that reaching the end again does not request a second page.
     */
    boolean loadingMore = false;
    /**
     * Gates rapid repeated taps on content cells, together with isClickBlocked.
     */
    final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set in onActivityCreated; onPageSelected only starts loading once this is true.
     */
    private boolean activityCreated;
    StaggeredGridLayoutManager layoutManager;
    TypedContentAdapter contentAdapter;
    EmbeddedRecyclerViewAdapter embeddedAdapter;
    RepostHeaderAdapter repostHeaderAdapter;
    private ComboBuilderAdapter comboBuilderAdapter;
    /**
     * Spinner start offset captured once in onViewCreated; applyFeedPadding adds its padding to
     * this baseline rather than to the current offset, so repeated calls do not pile up.
     */
    private int progressViewStartOffset;
    /**
     * Last tag and keyboard settings applied by applyFeedPadding; both are reset to false in
     * onViewCreated, so a first call with both settings off returns without touching the padding.
     */
    private boolean cachedShowTags, cachedShowKeyboard;
    /**
     * Holds the EXTRA_UID argument: a user id for USER feeds, a tab id for TAB feeds and 0 from
     * newInstance; analytics reports it for USER, CHILDREN and TAB.
     */
    int userId;

    /**
     * The loader returned by the last startLoading; onPageSelected compares it with the manager's
     * loader 0, and it is cleared whenever loader 0 is destroyed here.
     */
    private Loader loader;

    /**
     * Main-thread handler for deferredUpdate; onStop removes its pending callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-runs onPageSelected after DELAY, so a page selected while the activity is still loading
     * gets its loading and scroll handling later; it reposts itself through onPageSelected until
     * loading ends.
     */
    private final Runnable deferredUpdate = new Runnable() {
        @Override
        public void run() {
            if (Utils.isDead(FeedFragment.this)) {
                return;
            }

            onPageSelected();
        }
    };

    /**
     * USER and CHILDREN are rejected; USER feeds come from newUserInstance with a positive id.
     * Other types store the type ordinal, the mode and uid 0 in arguments, which onViewCreated
     * reads back.
     */
    public static FeedFragment newInstance(FeedType feedType, FeedMode feedMode) {
        if (feedType == FeedType.USER || feedType == FeedType.CHILDREN) {
            throw new IllegalArgumentException("feedType");
        }

        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        feedType.saveState(args);
        args.putParcelable(FeedMode.EXTRA, feedMode);
        // Uid 0 stands for no user or tab; createLoader still reads it as tabId.
        args.putInt(Intent.EXTRA_UID, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a HASHTAG feed with a null mode; the tag goes both into the field for immediate use
     * and into arguments so a recreated fragment rereads it in createLoader.
     */
    public static FeedFragment newHashtagInstance(String hashtag) {
        FeedFragment fragment = newInstance(FeedType.HASHTAG, null);
        fragment.hashtag = hashtag;
        Bundle args = fragment.getArguments();
        args.putString(ARG_HASHTAG, hashtag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds arguments for a TAB feed for a caller to attach to a fragment; tabId must be
     * positive. The id is stored as EXTRA_UID, which createLoader uses as category id, and as its
     * decimal string in ARG_HASHTAG, e.g. tab 7 gives hashtag "7".
     */
    public static Bundle createTabArguments(int tabId, String legacyId) {
        if (tabId <= 0) {
            throw new IllegalArgumentException("tabId");
        }

        Bundle args = new Bundle();
        FeedType.TAB.saveState(args);
        args.putInt(Intent.EXTRA_UID, tabId);
        args.putString(ARG_LEGACY_ID, legacyId);
        args.putString(ARG_HASHTAG, Long.toString(tabId));

        return args;
    }

    /**
     * Only positive ids are accepted; the mode is stored as null, so updateEmptyView shows the
     * non-exclusive texts until setFeedMode changes it.
     */
    public static FeedFragment newUserInstance(int userId) {
        if (userId <= 0) {
            throw new IllegalArgumentException("userId");
        }

        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        FeedType.USER.saveState(args);
        args.putParcelable(FeedMode.EXTRA, null);
        args.putInt(Intent.EXTRA_UID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are dereferenced without a null check, so the fragment must be created
        // with arguments such as those the factories set.
        Bundle args = getArguments();
        // restoreState falls back to ordinal 0, i.e. BEST, when the key is missing or out of
        // range.
        feedType = FeedType.restoreState(args);
        userId = args.getInt(Intent.EXTRA_UID);

        // After recreation mFeedMode is already restored from saved state, so the argument value
        // is only used on first creation.
        if (savedInstanceState == null) {
            mFeedMode = args.getParcelable(FeedMode.EXTRA);
        }

        final Context c = getContext();
        Resources resources = c.getResources();

        refreshLayout = view.findViewById(android.R.id.widget_frame);
        refreshLayout.setColorSchemeResources(R.color.about_link);
        // Pull-to-refresh refreshes the existing FeedLoader in place, or starts a load when there
        // is none.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadOrLoad();
            }
        });

        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        emptyView = view.findViewById(R.id.empty);
        // Profile-like feeds get extra bottom padding on the empty view when the new profile UI is
        // shown: 168dp for USER and 40dp for ME and COLLECTION.
        final boolean newProfile = feedType == FeedType.ME || feedType == FeedType.USER || feedType == FeedType.COLLECTION;
        if (newProfile && ToolbarActivity.shouldShowNewProfile(getActivity())) {
            emptyView.setPadding(emptyView.getPaddingLeft(), emptyView.getPaddingTop(), emptyView.getPaddingRight(), emptyView.getPaddingBottom() + Utils.dpToPx(feedType == FeedType.USER ? 168 : 40));
        }
        updateEmptyView();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceCellWidth = displayMetrics.widthPixels;
        int deviceCellHeight = displayMetrics.heightPixels;

        final int cellPadding = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int spans = resources.getInteger(R.integer.mix_col_num);

        // Screen width plus both outer paddings, divided by the span count and rounded up, so the
        // spans cover the widened grid; e.g. a 1080-pixel screen, 4-pixel padding and 2 spans give
        // ceil(1088 / 2) = 544.
        int cellWidth = (int) Math.ceil((float) (cellPadding * 2 + deviceCellWidth) / spans);
        // Cells start square; this height is only used for the image height ratio below.
        int cellHeight = cellWidth;

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        // Negative margins let the grid overhang the screen so the outer cells' padding lies
        // off-screen. With the numbers above the margins are -4 on the left and -(1088 - 1080 - 4)
        // = -4 on the right.
        marginLayoutParams.setMargins(-cellPadding, 0, -(cellWidth * spans - deviceCellWidth - cellPadding), 0);
        refreshLayout.setLayoutParams(marginLayoutParams);

        layoutManager = new FixStaggeredGridLayoutManager(spans);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets cellPadding on every side, so neighbouring cells are separated by
                // twice the padding.
                outRect.set(cellPadding, cellPadding, cellPadding, cellPadding);
            }
        });

        List<GroupAdapter> childAdapters = new ArrayList<>(2);

        // Ratio of the cell height to the screen height minus 82dp, handed to the content adapter;
        // e.g. 544 / (1920 - 246) on a 3x-density screen is about 0.325.
        float imagesHeightRatio = (float) cellHeight / (deviceCellHeight - Utils.dpToPx(82));
        AdCellFetcher adFetcher = AdCellFetcher.getOrCreateInstance(c);
        contentAdapter = new TypedContentAdapter(c, cellWidth, adFetcher, feedType.getAdapterId(), imagesHeightRatio, AdCellHolder.Layout.COMBO);
        // Stable ids keep item identity across notifyDataSetChanged; the like handler also
        // compares getItemId with a doc id.
        contentAdapter.setHasStableIds(true);
        // Taps on ad cells open the pro banner, links run their own click action, and loaded,
        // non-deleted docs open the photo chooser with a shared-element transition; anything else
        // is ignored.
        contentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder itemHolder, View v) {
                if (Utils.isDead(FeedFragment.this) ||
                        embeddedAdapter == null) {
                    return;
                }

                // A holder can report NO_POSITION while a layout change is pending, so such taps
                // are dropped.
                int adapterPosition = itemHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION ||
                        !embeddedAdapter.isValidPosition(adapterPosition)) {
                    return;
                }

                if (!actionBlocker.isAllowed() ||
                        isClickBlocked()) {
                    return;
                }

                // Maps the global position to a child adapter and an index inside it; taps on
                // header or builder cells are ignored here because they belong to other child
                // adapters.
                GroupRecyclerViewAdapter.PositionInfo info = embeddedAdapter.getPositionInfo(adapterPosition);
                if (info == null || info.adapter != contentAdapter || info.positionInGroup < 0) {
                    return;
                }

                int position = info.positionInGroup;
                final Activity activity = getActivity();

                // Ad holders are checked before reading content because their cells open the pro
                // banner instead; lastClickTime is only updated when the banner actually opens.
                if (itemHolder instanceof TypedContentAdapter.AdItemHolder
                        || itemHolder instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).openProBanner("native_cell");
                        lastClickTime = SystemClock.elapsedRealtime();
                    }
                    return;
                }

                TypedContent item = contentAdapter.getContent(position);

                if (item instanceof LinkModel && activity instanceof BaseActivity) {
                    ((LinkModel) item).onClick((BaseActivity) activity, FeedFragment.this);
                    return;
                }

                if (!(item instanceof DocModel)) {
                    return;
                }

                CompositionAPI.Doc doc = ((DocModel) item).doc;

                // Deleted docs and cells whose image has not loaded are ignored; the cast expects
                // each DocModel to be bound to an FxDocItemHolder.
                if (doc.markDeleted || !((TypedContentAdapter.FxDocItemHolder) itemHolder).loaded) {
                    return;
                }

                // Counts only DocModel items before the tapped one, so ads and links do not shift
                // the reported position; e.g. doc, ad, link, doc at positions 0 to 3 give position
                // 3 a real position of 1.
                int realPosition = 0;
                for (int i = 0; i < position; i++) {
                    final TypedContent content = contentAdapter.getContent(i);
                    if (content instanceof DocModel) {
                        realPosition++;
                    }
                }

                final CompositionModel composition = new CompositionModel(activity, doc, feedType.toString(), hashtag, realPosition);
                // Only HASHTAG, COLLECTION and TAB feeds send their type name to analytics as the
                // web feed; the others send null.
                final String webFeed = (feedType == FeedType.HASHTAG
                        || feedType == FeedType.COLLECTION
                        || feedType == FeedType.TAB)
                        ? feedType.toString() : null;

                AnalyticsEvent.feedItemTapped(activity, composition.getAnalyticId(), realPosition, webFeed, hashtag);

                Intent intent = NewPhotoChooserActivity.createLazyIntent(activity, composition);
                ((TypedContentAdapter.FxDocItemHolder) itemHolder).markPending();
                ActivityCompat.startActivity(activity, intent,
                        Utils.getSharedElementOptions(activity, ((TypedContentAdapter.FxDocItemHolder) itemHolder).image).toBundle());

                lastClickTime = SystemClock.elapsedRealtime();

                // After a content tap with ads enabled, expired ad cells are refreshed through the
                // shared fetcher when one exists.
                if (Utils.isAdsEnabled(activity)) {
                    AdCellFetcher fetcher = AdCellFetcher.getInstance();
                    if (fetcher != null) {
                        fetcher.refreshExpired();
                    }
                }
            }
        });

        // Resets the cache so applyFeedPadding compares against both settings off for this new
        // view.
        cachedShowTags = false;
        cachedShowKeyboard = false;

        // Captured before applyFeedPadding moves the spinner offset.
        progressViewStartOffset = refreshLayout.getProgressViewStartOffset();
        applyFeedPadding();

        // CHILDREN feeds put a repost header showing the original author before the content and
        // get extra bottom padding; ME feeds with the new constructor UI put a builder cell first
        // instead.
        if (feedType == FeedType.CHILDREN) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), getResources().getDimensionPixelOffset(R.dimen.mix_new_cell_padding));
            repostHeaderAdapter = new RepostHeaderAdapter(c);
            repostHeaderAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder itemHolder, View v) {
                    if (Utils.isDead(FeedFragment.this)) {
                        return;
                    }
                    // The author is only set in onSuccess from the FeedLoader, so taps before data
                    // arrives or on an invalid user do nothing.
                    CompositionAPI.User author = repostHeaderAdapter.user;
                    if (author == null || !author.isValid()) {
                        return;
                    }
                    AnalyticsEvent.userProfileOpened(c, false, author.uid,
                            "creator", Integer.toString(userId));
                    Activity activity = getActivity();
                    activity.startActivity(UserProfileActivity.createIntent(activity, author, false));
                }
            });
            childAdapters.add(repostHeaderAdapter);
        } else if (feedType == FeedType.ME && Settings.isShowConstructorNewUiProfile(c)) {
            comboBuilderAdapter = new ComboBuilderAdapter(c);
            comboBuilderAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder itemHolder, View v) {
                    if (Utils.isDead(FeedFragment.this)) {
                        return;
                    }

                    if (isClickBlocked()) {
                        return;
                    }

                    lastClickTime = SystemClock.elapsedRealtime();
                    startActivity(ConstructorActivity.getStartIntentWithExtras(c));
                }
            });
            childAdapters.add(comboBuilderAdapter);
        }

        // The content adapter is always added last, so any header or builder cell takes the first
        // position.
        childAdapters.add(contentAdapter);
        embeddedAdapter = new EmbeddedRecyclerViewAdapter(childAdapters);
        embeddedAdapter.setHasStableIds(true);
        recyclerView.setAdapter(embeddedAdapter);

        // Receives onImageLoaded for each bound image, which feeds the views collector and the
        // first scroll check.
        contentAdapter.imageLoadedCallback = this;

        // Recycled doc cells clear their Glide request so a reused view does not keep the old
        // image load.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public final void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (!(holder instanceof TypedContentAdapter.FxDocItemHolder)) {
                    return;
                }
                TypedContentAdapter.FxDocItemHolder imageHolder = ((TypedContentAdapter.FxDocItemHolder) holder);
                Glide.with(FeedFragment.this).clear(imageHolder.image);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Settings may have changed while the fragment was stopped; the cached values make this a
        // no-op otherwise.
        applyFeedPadding();

        // Registered here and unregistered in onStop, so events are only handled while started; a
        // pending sticky MixLikeEvent is delivered on registration.
        EventBus.getDefault().register(this);

        // Only when loader 0 does not exist: offline, wait for a connectivity event; online and
        // allowed by shouldLoad, dismiss any shown error and load.
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null && loaderManager.getLoader(0) == null) {
            if (!Utils.isOnline(getContext())) {
                registerConnectivityReceiver();
            } else if (shouldLoad()) {
                ErrorHandler.dismiss();
                reloadOrLoad();
            }
        }
    }

    @Override
    public void onStop() {
        // Remove the not yet sent ids from the unique ids of this feed
        if (!viewsCollector.pendingIds.isEmpty()) {
            ContentUniqueFetcher fetcher = AnalyticsWrapper.getUniqueFetcher(viewsCollector.name);
            ArrayDeque<Long> pending = viewsCollector.pendingIds;
            Set uniqueIds = (Set) fetcher.uniqueIds.get(feedType);
            // Both collections are checked before removeAll; the pending deque itself is left
            // unchanged.
            if (!Utils.isEmpty(uniqueIds) && !Utils.isEmpty(pending)) {
                uniqueIds.removeAll(pending);
            }
        }
        // Stops a queued deferredUpdate from running onPageSelected after the fragment has
        // stopped.
        handler.removeCallbacks(deferredUpdate);

        unregisterConnectivityReceiver();

        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Sticky, so a like made on another screen reaches this feed when it registers; the event is
     * removed once received so it is not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(MixLikeEvent event) {
        if (Utils.isDead(this)) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event);

        long docId = event.docId;
        int position = RecyclerView.NO_POSITION;
        boolean updated = false;

        // Finds the first DocModel with the event's doc id and copies the like flag and like count
        // into it in place.
        if (contentAdapter != null) {
            for (int i = 0; i < contentAdapter.getItemCount(); i++) {
                TypedContent content = contentAdapter.getContent(i);
                if (content instanceof DocModel && ((DocModel) content).doc.id == docId) {
                    ((DocModel) content).doc.setMeLiked(event.liked);
                    ((DocModel) content).doc.likes = event.likes;
                    position = i;
                    updated = true;
                    break;
                }
            }
        }
        Context context = getContext();
        ContentResolver contentResolver = context.getContentResolver();

        // Rebinds only the matched cell when its id is still at that position, otherwise rebinds
        // the whole list.
        if (contentAdapter != null) {
            if (contentAdapter.getItemCount() > position && contentAdapter.getItemId(position) == docId) {
                contentAdapter.notifyItemChanged(position);
            } else {
                contentAdapter.notifyDataSetChanged();
            }
        }

        // Notifies the doc's content URI; when this feed applied the change, the FeedLoader's doc
        // observer is passed as the originating observer, which ContentResolver does not notify
        // unless it asks for self-change notifications.
        if (contentResolver != null) {
            ContentObserver observer = null;
            if (updated && !Utils.isDead(this)) {
                LoaderManager loaderManager = getLoaderManager();
                if (loaderManager != null) {
                    Loader loader = loaderManager.getLoader(0);
                    if (loader != null && loader instanceof FeedLoader) {
                        observer = ((FeedLoader) loader).docChangeObserver;
                    }
                }
            }

            contentResolver.notifyChange(Utils.getContentUri("d/" + docId), observer);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event) {
        if (Utils.isDead(this)) {
            return;
        }

        // The tags or keyboard setting may have changed, so the top padding is recomputed.
        applyFeedPadding();
    }

    /**
     * Switching mode hides the empty view, updates its texts and restarts loader 0 so the loader
     * reads the new mode; the same mode is a no-op. Must run after onViewCreated, since
     * startLoading uses the refresh layout.
     */
    public final void setFeedMode(FeedMode feedMode) {
        if (feedMode == mFeedMode) {
            return;
        }

        mFeedMode = feedMode;
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        updateEmptyView();

        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            // Loader 0 is destroyed so the loader built with the old mode is not kept.
            loaderManager.destroyLoader(0);
            loader = null;
        }
        startLoading();
    }

    /**
     * Sets the empty view's text, icon and actions by feed type and mode; types missing from the
     * switch keep the layout's defaults. Returns early before the view exists or when it has no
     * text1 view.
     */
    private void updateEmptyView() {
        if (Utils.isDead(this) || emptyView == null) {
            return;
        }

        TextView message = emptyView.findViewById(android.R.id.text1);
        if (message == null) {
            return;
        }

        final Context c = getContext();
        final boolean exclusiveMode = mFeedMode == FeedMode.EXCLUSIVE;

        switch (feedType) {
            case ME:
                // Exclusive mode uses its own message and hides the secondary link.
                int text1 = exclusiveMode ? R.string.mixes_empty_me_exclusive : R.string.mixes_empty_me1;
                int text2 = R.string.mixes_empty_me2;
                message.setText(CompatibilityHelper.fromHtml(getString(text1)));
                message.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                TextView needed = emptyView.findViewById(android.R.id.text2);
                needed.setVisibility(exclusiveMode ? View.GONE : View.VISIBLE);
                needed.setText(CompatibilityHelper.fromHtml(getString(text2)));
                needed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isDead(FeedFragment.this)) {
                            return;
                        }

                        Activity activity = getActivity();
                        // SINGLE_TOP with CLEAR_TOP brings an existing main activity to the front
                        // instead of stacking a new one.
                        Intent intent = MainActivity.createIntentForContent(activity, false, 1000);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                });
                // The constructor button is only ever made visible here, when the new-UI setting
                // is on.
                if (Settings.isShowConstructorNewUiProfile(c)) {
                    final View button = emptyView.findViewById(android.R.id.button1);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Utils.isDead(FeedFragment.this)) {
                                return;
                            }

                            if (isClickBlocked()) {
                                return;
                            }

                            lastClickTime = SystemClock.elapsedRealtime();
                            startActivity(ConstructorActivity.getStartIntentWithExtras(c));
                        }
                    });
                }
                break;
            case USER:
                // In exclusive mode USER feeds show no icon and drop the click handler; otherwise
                // tapping the message finishes the activity.
                int text = exclusiveMode ? R.string.mixes_empty_user_exclusive : R.string.mixes_empty_user;
                int drawable = exclusiveMode ? 0 : R.drawable.ic_sad;
                message.setText(CompatibilityHelper.fromHtml(getString(text)));
                message.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
                message.setOnClickListener(exclusiveMode ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isDead(FeedFragment.this)) {
                            return;
                        }

                        getActivity().finish();
                    }
                });
                break;
            case CHILDREN:
                message.setText(R.string.mixes_reposts_empty);
                message.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                break;
            case HASHTAG:
                message.setText(R.string.search_posts_not_found);
                break;
            case COLLECTION:
                message.setText(R.string.profile_collection_star_hint);
                message.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_collection_empty, 0, 0);
                break;
        }
    }

    /**
     * Sets the grid's top padding, and moves the refresh spinner by the same amount, only for
     * BEST, TRENDING and RECENT feeds and only when the tags or keyboard setting differs from the
     * cached value.
     */
    private void applyFeedPadding() {
        boolean needShowTags = Settings.isShowTagsInFeeds(getContext());
        boolean needShowKeyboard = Settings.isShowKeyboardInFeed(getContext());

        if (feedType != FeedType.BEST && feedType != FeedType.TRENDING && feedType != FeedType.RECENT) {
            return;
        }
        if (Utils.isDead(this) ||
                (cachedShowTags == needShowTags && cachedShowKeyboard == needShowKeyboard)) {
            return;
        }

        cachedShowTags = needShowTags;
        cachedShowKeyboard = needShowKeyboard;

        Resources res = getResources();

        // Sums the parts: the cell padding when neither is shown, the tags list height when tags
        // show, and a keyboard strip of 100/640 of the screen width; e.g. keyboard only on a
        // 1080-pixel screen gives 108000 / 640 = 168 after integer division.
        int padding = 0;
        if (!needShowTags && !needShowKeyboard) {
            padding += res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        }
        if (needShowTags) {
            padding += res.getDimensionPixelOffset(R.dimen.tags_list_height);
        }
        if (needShowKeyboard) {
            padding += res.getDisplayMetrics().widthPixels * 100 / 640;
        }

        recyclerView.setPadding(recyclerView.getPaddingLeft(), padding,
                recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        // The spinner start is based on the saved baseline plus this padding, not on the current
        // offset.
        refreshLayout.setProgressViewOffset(false, progressViewStartOffset + padding,
                refreshLayout.getProgressViewEndOffset());
    }

    /**
     * Adds the feed's identifying value: the hashtag for HASHTAG, the uid argument as a decimal
     * string for USER, CHILDREN and TAB, and null for the rest.
     */
    @Override
    public final void appendAnalyticsParams(StringBuilder b) {
        String value;
        switch (feedType) {
            case HASHTAG: {
                value = hashtag;
                break;
            }
            case USER:
            case CHILDREN: {
                value = Long.toString(userId);
                break;
            }
            case TAB: {
                value = Long.toString(userId);
                break;
            }
            default: {
                value = null;
                break;
            }
        }

        AnalyticsEvent.appendFeedParams(getContext(), feedType, value, b);
    }

    /**
     * BEST, TRENDING and RECENT feeds load only inside a CompositionFragment whose current feed
     * type is this one, so hidden sibling tabs wait; every other type loads.
     */
    private boolean shouldLoad() {
        boolean load = true;

        if (feedType == FeedType.BEST ||
                feedType == FeedType.TRENDING ||
                feedType == FeedType.RECENT) {
            load = (getParentFragment() instanceof CompositionFragment) &&
                    ((CompositionFragment) getParentFragment()).getCurrentFeedType() == feedType;
        }

        return load;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From here on onPageSelected may start loading.
        activityCreated = true;
        if (shouldLoad()) {
            startLoading();
        }
    }

    /**
     * Shows the spinner and initialises loader 0 with this fragment as callback, keeping the
     * returned loader for onPageSelected's comparison; needs the view, since refreshLayout is set
     * in onViewCreated.
     */
    final void startLoading() {
        LoaderManager loaderManager = getLoaderManager();
        refreshLayout.setRefreshing(true);
        loader = RetrofitLoaderManager.initLoader(loaderManager, 0, this);
    }

    /**
     * An existing FeedLoader is refreshed in place; with no loader 0, or one of another type, a
     * new load starts.
     */
    final void reloadOrLoad() {
        if (Utils.isDead(this)) {
            return;
        }
        LoaderManager loaderManager = getLoaderManager();
        Loader loader = loaderManager.getLoader(0);
        if (loader instanceof FeedLoader) {
            refreshLayout.setRefreshing(true);
            ((FeedLoader) loader).refresh();
        } else {
            startLoading();
        }
    }

    @Override
    public RetrofitLoader<List<TypedContent>, CompositionAPI> createLoader() {
        Bundle args = getArguments();
        Context c = getContext();
        // Category is the tab id for TAB feeds, else the parent's content_id, else -1.
        int categoryId = -1;
        int tabId = args.getInt(Intent.EXTRA_UID);
        String legacyId = args.getString(ARG_LEGACY_ID);
        String key = null;

        if (feedType == FeedType.TAB) {
            categoryId = tabId;
        } else if (getParentFragment() instanceof CompositionFragment) {
            CompositionFragment parentFragment = ((CompositionFragment) getParentFragment());
            if (parentFragment.getArguments() != null) {
                categoryId = parentFragment.getArguments().getInt("content_id", -1);
            }
        }

        // Key is the fixed string "hashtag" for HASHTAG feeds, the tab's legacy id for TAB, or the
        // parent's legacy id; it stays null when none applies.
        if (feedType == FeedType.HASHTAG) {
            legacyId = "hashtag";
            key = legacyId;
        } else if (feedType == FeedType.TAB) {
            key = legacyId;
        } else if (getParentFragment() instanceof CompositionFragment) {
            CompositionFragment parentFragment = ((CompositionFragment) getParentFragment());
            if (parentFragment.getArguments() != null) {
                legacyId = parentFragment.getArguments().getString(ARG_LEGACY_ID);
                key = legacyId;
            }
        }

        // Keeps a hashtag already set by newHashtagInstance; otherwise falls back to ARG_HASHTAG
        // or an empty string, which for TAB feeds is the tab id string.
        if (TextUtils.isEmpty(hashtag)) {
            hashtag = args.getString(ARG_HASHTAG, "");
        }
        if (this.legacyId == -1L) {
            this.legacyId = args.getLong(ARG_LEGACY_MIX_ID, -1L);
        }

        // mFeedMode is read only when the loader is created, which is why setFeedMode destroys
        // loader 0.
        return new FeedLoader(c, RestClient.getClient(c), feedType, tabId, categoryId, key, hashtag, this.legacyId, mFeedMode);
    }

    /**
     * Applies a loaded result: updates the builder cell, resolves a SERVER type, attaches the
     * empty view, replaces the adapter contents, tells the parent and stops the spinner.
     */
    @Override
    public final void onSuccess(List<TypedContent> data) {
        if (Utils.isDead(this)) {
            return;
        }

        // The builder cell is only re-notified when its has-items flag flips, e.g. on the first
        // non-empty result.
        if (comboBuilderAdapter != null) {
            boolean hasItems = !Utils.isEmpty(data);
            if (comboBuilderAdapter.hasItem != hasItems) {
                comboBuilderAdapter.hasItem = hasItems;
                comboBuilderAdapter.notifyGroupChanged();
            }
        }

        resolveServerFeedType();
        recyclerView.setEmptyView(emptyView);

        new StringBuilder().append("onSuccess load ").append(feedType);

        if (!Utils.isDead(this) && data != null) {
            // For a non-empty CHILDREN result the FeedLoader's original author goes into the
            // header and the toolbar's share item is shown; the cast expects a ToolbarActivity
            // host.
            if (feedType == FeedType.CHILDREN && repostHeaderAdapter != null && data.size() > 0) {
                CompositionAPI.User user = null;
                if (getLoaderManager() != null) {
                    Loader loader = getLoaderManager().getLoader(0);
                    if (loader != null && loader instanceof FeedLoader) {
                        user = ((FeedLoader) loader).originalAuthor;
                    }
                }
                repostHeaderAdapter.user = user;
                repostHeaderAdapter.notifyGroupChanged();

                Menu menu = ((ToolbarActivity) getActivity()).getToolbarMenu();
                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.menu_share);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
            }
            contentAdapter.setContents(data);
            contentAdapter.notifyDataSetChanged();

            if (getParentFragment() instanceof FeedChangedListener) {
                ((FeedChangedListener) getParentFragment()).onFeedChanged(feedType, data.size());
            }
        }

        // Clearing loadingMore lets the scroll listener request the next page.
        loadingMore = false;
        refreshLayout.setRefreshing(false);

        // A non-empty result marks the parent's feed as visible and refreshes its tags layout.
        if (getParentFragment() instanceof CompositionFragment && !Utils.isEmpty(data)) {
            CompositionFragment parent = ((CompositionFragment) getParentFragment());
            parent.feedVisible = true;
            parent.updateTagsLayout();
        }
    }

    /**
     * A SERVER feed takes its concrete type from the FeedLoader, or
     * CompositionFragment.DEFAULT_FEED_TYPE without one; the result is written back to arguments
     * so a recreated fragment starts with it, and the parent is told. Other types are left
     * unchanged.
     */
    private void resolveServerFeedType() {
        if (feedType != FeedType.SERVER) {
            return;
        }

        FeedType resolved = CompositionFragment.DEFAULT_FEED_TYPE;
        if (getLoaderManager() != null) {
            Loader loader = getLoaderManager().getLoader(0);
            if (loader != null && loader instanceof FeedLoader) {
                resolved = ((FeedLoader) loader).feedType;
            }
        }

        if (getArguments() != null) {
            resolved.saveState(getArguments());
        }

        feedType = resolved;
        if (getParentFragment() instanceof CompositionFragment) {
            ((CompositionFragment) getParentFragment()).setFeedType(resolved);
        }
    }

    /**
     * On failure: listens for connectivity when offline, still resolves a SERVER type, destroys
     * loader 0 so the next attempt builds a fresh loader, and shows an error with a retry action.
     */
    @Override
    public final void onError(Exception e) {
        if (Utils.isDead(this)) {
            return;
        }

        new StringBuilder().append("onFailure load ").append(feedType);
        Context c = getContext();

        if (!Utils.isOnline(c)) {
            registerConnectivityReceiver();
        }

        resolveServerFeedType();

        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            loaderManager.destroyLoader(0);
            loader = null;
        }

        // The retry action unregisters any connectivity receiver before reloading.
        ErrorHandler.handle(c, e, recyclerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isDead(FeedFragment.this)) {
                    return;
                }

                unregisterConnectivityReceiver();
                reloadOrLoad();
            }
        }, true);

        refreshLayout.setRefreshing(false);
        loadingMore = false;
    }

    /**
     * Runs when this page is selected and from deferredUpdate: starts loading when loader 0 is
     * missing or is not the stored one, refreshes ads, and passes the first image load on to the
     * scroll listener once the page is ready.
     */
    @Override
    public final void onPageSelected() {
        if (Utils.isDead(this)) {
            return;
        }

        if (activityCreated) {
            LoaderManager loaderManager = getLoaderManager();
            if (loaderManager != null) {
                Loader loader = loaderManager.getLoader(0);
                if (loader == null || loader != this.loader) {
                    startLoading();
                }
            }
        }

        if (Utils.isAdsEnabled(getContext())) {
            if (contentAdapter != null) {
                contentAdapter.syncAdFetcher();
                contentAdapter.refreshAds();
            }
        }

        final FragmentActivity activity = getActivity();
        // While the activity is still loading, the rest is postponed by DELAY and retried, and
        // readyToScroll stays false meanwhile.
        if (activity instanceof ToolbarActivity && ((ToolbarActivity) activity).loading && recyclerView != null) {
            handler.postDelayed(deferredUpdate, DELAY);
            return;
        }

        // If an image loaded before the page was ready, the scroll listener is called now, once.
        if (!scrollHandled && scrollRequested && recyclerView != null) {
            scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
            scrollHandled = true;
        }

        readyToScroll = true;
    }

    /**
     * Set when onPageSelected completes; until then image loads only set scrollRequested.
     */
    private boolean readyToScroll = false;
    /**
     * Never reset, so the image-triggered scroll listener call happens at most once per fragment
     * instance.
     */
    private boolean scrollHandled = false;
    /**
     * Records that an image loaded before the page was ready.
     */
    private boolean scrollRequested = false;

    @Override
    public final void onPageDeselected() {
        // no-op
    }

    /**
     * Views are sent unless the host is a MainActivity whose web banner is not stopped.
     */
    @Override
    public void onPause() {
        Activity activity = getActivity();
        if (activity != null &&
                (!(activity instanceof MainActivity) ||
                        ((MainActivity) activity).isWebBannerStopped())) {
            viewsCollector.send();
        }

        super.onPause();
    }

    /**
     * Counts a view for each successfully loaded image, forwards the callback to a parent that
     * implements it, and calls the scroll listener for the first load, now or, if the page is not
     * ready, from onPageSelected.
     */
    @Override
    public final void onImageLoaded(RecyclerView.ViewHolder holder, long itemId, boolean loaded) {
        if (Utils.isDead(this) || !loaded) {
            return;
        }

        viewsCollector.add(feedType, itemId);

        if (getParentFragment() instanceof TypedContentAdapter.OnImageLoadedCallback) {
            ((TypedContentAdapter.OnImageLoadedCallback) getParentFragment()).onImageLoaded(holder, itemId, loaded);
        }

        if (scrollHandled) {
            return;
        }

        if (readyToScroll) {
            scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
            scrollHandled = true;
        } else {
            scrollRequested = true;
        }
    }

    /**
     * Requests the next page when the last visible item reaches the end, and shows or hides the
     * parent's tags and banner from the accumulated scroll.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int totalScrollY;
        Integer tagsHeight;

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (Utils.isDead(FeedFragment.this)) {
                return;
            }
            // The staggered grid reports one last position per span and the largest is used; e.g.
            // with 20 items, any span at position 19 or beyond counts as the end.
            int lastVisibleItemPos =
                    FixStaggeredGridLayoutManager.findMax(layoutManager.findLastVisibleItemPositions(null));
            boolean reachedEnd = lastVisibleItemPos != RecyclerView.NO_POSITION &&
                    contentAdapter.getItemCount() > 0 &&
                    lastVisibleItemPos >= contentAdapter.getItemCount() - 1;

            if (reachedEnd) {
                LoaderManager loaderManager = getLoaderManager();
                // A load counts as running when loadingMore is set, or when loaders are running
                // and loader 0 has started.
                boolean isLoading = loadingMore;
                if (!isLoading && !Utils.isDead(FeedFragment.this) && loaderManager.hasRunningLoaders()) {
                    isLoading = loaderManager.getLoader(0) != null && loaderManager.getLoader(0).isStarted();
                }
                if (!isLoading) {
                    if (!Utils.isDead(FeedFragment.this)) {
                        loaderManager = getLoaderManager();
                        Loader loader = loaderManager != null ? loaderManager.getLoader(0) : null;
                        // An existing FeedLoader is switched to load-more and forced to run unless
                        // it reported the end; without one a fresh load starts.
                        if (loader instanceof FeedLoader) {
                            FeedLoader feedLoader = ((FeedLoader) loader);
                            if (!feedLoader.endReached) {
                                feedLoader.loadMore = true;
                                feedLoader.forceLoad();
                                loadingMore = true;
                                refreshLayout.setRefreshing(true);
                            }
                        } else {
                            startLoading();
                        }
                    }
                }
            }

            // Only inside a CompositionFragment and on real vertical movement: tags show within
            // tagsHeight of the top or while scrolling up, the banner only within tagsHeight; e.g.
            // with 120-pixel tags at offset 300 and dy -10, tags show but the banner stays hidden.
            if (getParentFragment() instanceof CompositionFragment && dy != 0) {
                // Clamped at 0 so upward scrolling past the top cannot make the total negative.
                totalScrollY = Math.max(0, totalScrollY + dy);

                // The tags height is read once on the first scroll and then cached.
                if (tagsHeight == null) {
                    tagsHeight = recyclerView.getResources().getDimensionPixelOffset(R.dimen.tags_list_height);
                }

                ((CompositionFragment) getParentFragment()).setTagsVisible((totalScrollY <= tagsHeight || dy < 0));
                ((CompositionFragment) getParentFragment()).setBannerVisible(totalScrollY <= tagsHeight);
            }
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            //no-op
        }
    };

    /**
     * When back online, stops listening for connectivity, clears the error and reloads; events
     * while still offline are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isDead(this)) {
            return;
        }

        if (Utils.isOnline(getContext())) {
            unregisterConnectivityReceiver();

            ErrorHandler.dismiss();
            reloadOrLoad();
        }
    }

    /**
     * Marks the collector active and restarts the Glide requests of doc cells currently attached
     * to the grid.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewsCollector.setActive(true);
        if (recyclerView != null) {
            int children = recyclerView.getChildCount();
            for (int i = 0; i < children; i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof TypedContentAdapter.FxDocItemHolder) {
                    GlideUtils.restartRequest(((TypedContentAdapter.FxDocItemHolder) holder).image);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers at most one connectivity receiver; failures are logged and reported rather than
     * thrown.
     */
    private void registerConnectivityReceiver() {
        if (!Utils.isDead(this) && connectivityReceiver == null) {
            Context c = getContext();
            try {
                connectivityReceiver = new ConnectivityReceiver();
                c.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Throwable throwable) {
                AnalyticsUtils.logException(throwable, c);
                Log.e(TAG, "", throwable);
            }
        }
    }

    /**
     * Does nothing without a receiver; the field is only cleared when unregistering succeeds.
     */
    final void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) {
            return;
        }
        Context c = getContext();
        try {
            c.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (Throwable throwable) {
            AnalyticsUtils.logException(throwable, c);
            Log.e(TAG, "", throwable);
        }
    }

    /**
     * Stored in Bundles by ordinal, so reordering the constants changes what existing arguments
     * restore to.
     */
    public enum FeedType {

        BEST,
        RECENT,
        ME, //my
        USER,
        TRENDING,
        SERVER,
        TEASER,
        CHILDREN, //reposts
        HASHTAG,
        SIMILAR,
        COLLECTION,
        TAB,
        EFFECT;

        /**
         * Gives the lowercase name used in analytics and CompositionModel; ME maps to "my" and
         * HASHTAG to "tag".
         */
        @Override
        public final String toString() {
            switch (this) {
                case BEST:
                    return "best";
                case RECENT:
                    return "recent";
                case USER:
                    return "user";
                case ME:
                    return "my";
                case TRENDING:
                    return "trending";
                case SERVER:
                    return "server";
                case TEASER:
                    return "teaser";
                case HASHTAG:
                    return "tag";
                case SIMILAR:
                    return "similar";
                case CHILDREN:
                    return "children";
                case COLLECTION:
                    return "collection";
                case TAB:
                    return "tab";
                case EFFECT:
                    return "effect";
            }

            return "recent";
        }

        public static final String EXTRA = "feed_type";


        /**
         * Out-of-range ordinals, e.g. -1 or 99, fall back to BEST.
         */
        public static FeedType create(int ordinal) {
            if (ordinal < 0 || ordinal >= FeedType.values().length) {
                return BEST;
            }
            return FeedType.values()[ordinal];
        }

        public final void saveState(Bundle bundle) {
            bundle.putInt(FeedType.EXTRA, ordinal());
        }

        /**
         * A null bundle or a missing key gives ordinal 0, i.e. BEST.
         */
        public static FeedType restoreState(Bundle bundle) {
            int ordinal = 0;
            if (bundle != null) {
                ordinal = bundle.getInt(EXTRA, ordinal);
            }
            return FeedType.create(ordinal);
        }

        /**
         * Gives each type a distinct id that is passed to TypedContentAdapter.
         */
        public final int getAdapterId() {
            switch (this) {
                case ME:
                    return 346003;
                case USER:
                    return 346004;
                case CHILDREN:
                    return 346005;
                case BEST:
                    return 346001;
                case RECENT:
                    return 346002;
                case TRENDING:
                    return 346006;
                case SERVER:
                    return 346007;
                case TEASER:
                    return 346008;
                case HASHTAG:
                    return 346009;
                case SIMILAR:
                    return 346010;
                case COLLECTION:
                    return 346011;
                case TAB:
                    return 346012;
                case EFFECT:
                    return 346013;
                default:
                    return 346100;
            }
        }
    }

    /**
     * Parcelled as its ordinal in a single int; the factories may also store a null mode.
     */
    public enum FeedMode implements Parcelable {

        ALL,
        EXCLUSIVE;

        public final static String TAG = Utils.getTag(FeedMode.class);

        public final static String EXTRA = TAG;

        public static final Parcelable.ClassLoaderCreator<FeedMode> CREATOR = new Parcelable.ClassLoaderCreator<FeedMode>() {

            @Override
            public final FeedMode createFromParcel(Parcel source, ClassLoader loader) {
                return readFromParcel(source);
            }

            @Override
            public final FeedMode createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            // Reads the int written by writeToParcel and indexes the constants directly, whereas
            // create returns null for an out-of-range ordinal.
            private FeedMode readFromParcel(Parcel source) {
                int ordinal = source.readInt();
                return FeedMode.values()[ordinal];
            }

            @Override
            public final FeedMode[] newArray(int size) {
                return new FeedMode[size];
            }
        };

        @Override
        public final String toString() {
            // Every value other than ALL prints "exclusive".
            return this == ALL ? "all" : "exclusive";
        }

        /**
         * Returns null rather than a default for out-of-range ordinals, e.g. 2 or -1.
         */
        public static FeedMode create(int ordinal) {
            if (ordinal < 0 || ordinal >= FeedMode.values().length) {
                return null;
            }
            return FeedMode.values()[ordinal];
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

}
