/*
 * Shows a staggered grid of effect templates for one of three feeds: the user's own, another
 * user's by id, or the community feed. Results come from a Retrofit-based loader with id 32145 and
 * are paged when the user scrolls to the end. onViewCreated builds the grid, the adapter chain and
 * click handling, and onActivityCreated starts the loader, which reports back through onSuccess
 * and onError. Swipe-to-refresh, snackbar retry and connectivity events all lead into refresh(),
 * which reuses the existing loader or starts a new one. isLoading and the refresh spinner are
 * shared state, set when a page is requested and cleared by both result callbacks.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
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
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter.FxDocItemHolder;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.loaders.UserEffectsLoader;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the loader's callback: createLoader supplies a UserEffectsLoader, and onSuccess and
 * onError receive its results on behalf of this fragment.
 */
public class UserEffectsFragment extends ToolbarFragment implements RetrofitLoader.Callback<List<Effect>> {

    public static final String TAG = Utils.getShortTag(UserEffectsFragment.class);
    /**
     * Set only when the scroll listener asks for a next page, and cleared in both onSuccess and
     * onError, so repeated scroll events near the end do not request the same page again.
     */
    boolean isLoading = false;
    SwipeRefreshLayout swipeRefreshLayout;
    Type type;
    StaggeredGridLayoutManager layoutManager;
    TypedContentAdapter contentAdapter;
    EmbeddedRecyclerViewAdapter embeddedAdapter;
    /**
     * Together with isClickBlocked, gates item clicks so that rapid taps do not open several
     * screens.
     */
    final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    private View emptyView;
    private EmptyRecyclerView emptyRecyclerView;

    /**
     * USER is rejected here because that feed needs a user id, so the other newInstance must be
     * used for it. Other types store uid 0; for example, newInstance(Type.ME) stores feed_type 0
     * and uid 0.
     */
    public static UserEffectsFragment newInstance(Type feedType) {
        if (feedType == Type.USER) throw new IllegalArgumentException("feedType");

        UserEffectsFragment fragment = new UserEffectsFragment();

        Bundle args = new Bundle();
        feedType.saveState(args);
        args.putInt(Intent.EXTRA_UID, 0);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only positive ids are accepted, and the feed type is forced to USER (ordinal 1).
     */
    public static UserEffectsFragment newInstance(int userId) {
        if (userId <= 0) throw new IllegalArgumentException("userId");

        UserEffectsFragment fragment = new UserEffectsFragment();

        Bundle args = new Bundle();
        Type.USER.saveState(args);
        args.putInt(Intent.EXTRA_UID, userId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_effects, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments that are missing or lack the key give ordinal 0, which restores ME.
        type = Type.restoreState(getArguments());
        Resources resources = getResources();

        swipeRefreshLayout = view.findViewById(android.R.id.widget_frame);
        swipeRefreshLayout.setColorSchemeResources(R.color.about_link);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (Utils.isFragmentDead(UserEffectsFragment.this)) return;
                refresh();
            }
        });

        emptyRecyclerView = view.findViewById(android.R.id.list);
        emptyRecyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) emptyRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        emptyView = view.findViewById(R.id.empty);

        // Only the ME feed gets a handler on the empty view's button; it opens a web page, and
        // anything thrown by startActivity is printed and ignored.
        if (type == Type.ME) {
            emptyView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isFragmentDead(UserEffectsFragment.this)) return;
                    AnalyticsEvent.logDesignersClick(getContext());
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://designers.example/dashboard")));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        final DisplayMetrics m = getResources().getDisplayMetrics();
        final int w = m.widthPixels;
        final int h = m.heightPixels;
        final int padding = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int columnsNow = resources.getInteger(R.integer.mix_col_num);
        // Per-column cell width including the padding the negative margins pull off-screen; for
        // example, 1080 px, 8 px padding and 3 columns give ceil(1096 / 3) = 366, and a right
        // margin of -(1098 - 1080 - 8) = -10.
        final int widthWithPadding = (int) Math.ceil((w + padding * 2) / (float) columnsNow);

        // Negative margins let the cell padding reach the screen edges
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) swipeRefreshLayout.getLayoutParams();
        // With a 1080 px screen, 8 px padding and 2 columns, widthWithPadding is ceil(1096 / 2) =
        // 548, so the left margin is -8 and the right margin is -(1096 - 1080 - 8) = -8.
        p.setMargins(-padding, 0, -((widthWithPadding * columnsNow) - w - padding), 0);
        swipeRefreshLayout.setLayoutParams(p);

        // One span per column, taken from the integer resource mix_col_num.
        layoutManager = new FixStaggeredGridLayoutManager(columnsNow);
        emptyRecyclerView.setLayoutManager(layoutManager);

        emptyRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every side of every cell is padded, so neighbouring cells sit 2 × padding apart
                // while the outer padding lies under the negative margins.
                outRect.set(padding, padding, padding, padding);
            }
        });

        final AdCellFetcher cellFetcher = AdCellFetcher.getOrCreateInstance(getContext());
        // Column width divided by the screen height less 82 dp, handed to the adapter together
        // with the cell width.
        final float aspectRatio = widthWithPadding / (float) (h - Utils.dpToPx(82));
        contentAdapter = new TypedContentAdapter(getContext(),
                widthWithPadding, cellFetcher, type.getAdapterId(), aspectRatio, AdCellHolder.Layout.COMBO);
        contentAdapter.setHasStableIds(true);
        contentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, View targetView) {
                // Clicks are ignored once the view is gone, and also before the embedded adapter
                // exists.
                if (Utils.isFragmentDead(UserEffectsFragment.this) || embeddedAdapter == null) return;

                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || !embeddedAdapter.isValidPosition(position)) return;
                // Clicks go through only when both the action blocker and isClickBlocked allow
                // them.
                if (!actionBlocker.isAllowed() || isClickBlocked()) return;

                final FragmentActivity context = getActivity();

                // Translates the flat list position into a group and index; only items belonging
                // to contentAdapter continue, and from here on position indexes contentAdapter.
                GroupRecyclerViewAdapter.PositionInfo positionInfo = embeddedAdapter.getPositionInfo(position);
                if ((positionInfo == null) ||
                        (positionInfo.adapter != contentAdapter) ||
                        (positionInfo.positionInGroup < 0)) {
                    return;
                }
                position = positionInfo.positionInGroup;

                // Ad cells open the pro banner instead of a template, and only a BaseActivity host
                // does this and records the click time.
                if (viewHolder instanceof TypedContentAdapter.AdItemHolder || viewHolder instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).openProBanner("native_cell");
                        lastClickTime = SystemClock.elapsedRealtime();
                    }
                    return;
                }

                final TypedContent template = contentAdapter.getContent(position);
                if (template == null) return;

                // Only TemplateModel items can open the photo chooser; other content types end the
                // click here.
                if (!(template instanceof TemplateModel)) {
                    return;
                }
                final TemplateModel model = (TemplateModel) template;

                final AnalyticsEvent.TemplateSelectedFrom from = type == Type.ME ?
                        AnalyticsEvent.TemplateSelectedFrom.MyTemplate :
                        AnalyticsEvent.TemplateSelectedFrom.UserTemplate;
                // The selection is logged before the connectivity check, so it is recorded even
                // when the toast then stops the click.
                AnalyticsEvent.logTemplateSelected(context, model.legacyId, from, Integer.toString(resolveUserId(context)));

                if (!Utils.isNetworkConnected(context)) {
                    Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }

                Intent intent = NewPhotoChooserActivity.createLazyIntent(context, model);

                // Any non-ad holder whose content is a TemplateModel is cast to FxDocItemHolder;
                // its image is the shared element of the launch transition.
                final FxDocItemHolder holder = (FxDocItemHolder) viewHolder;
                holder.markPending();
                ActivityCompat.startActivity(context, intent, Utils.makeTransitionOptions(context, holder.image).toBundle());

                // Recorded after a successful launch, just as after an ad click.
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });

        {
            // EmbeddedRecyclerViewAdapter presents group adapters as one list; contentAdapter is
            // the only group added, which getPositionInfo in the click handler relies on.
            final ArrayList<GroupAdapter> adapters = new ArrayList<>(2);
            adapters.add(contentAdapter);

            embeddedAdapter = new EmbeddedRecyclerViewAdapter(adapters);
            embeddedAdapter.setHasStableIds(true);
            emptyRecyclerView.setAdapter(embeddedAdapter);
        }

        // Clearing the Glide request on a recycled template cell releases it and keeps a late
        // image from landing in a reused view.
        emptyRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (!(holder instanceof FxDocItemHolder)) return;

                final FxDocItemHolder fxHolder = (FxDocItemHolder) holder;
                Glide.with(UserEffectsFragment.this)
                        .clear(fxHolder.image);

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so handle() only receives events while the
        // fragment is started.
        EventBus.getDefault().register(this);

        final LoaderManager manager = getLoaderManager();
        if (manager == null) return;

        // Only when no loader 32145 exists, for example after onError destroyed it; when offline,
        // it waits for connectivity instead of loading.
        if (manager.getLoader(32145) == null) {
            if (!Utils.isNetworkConnected(getContext())) {
                registerConnectivityReceiver();
                return;
            }
            ErrorHandler.hideSnackbars();
            refresh();
        }
    }

    @Override
    public void onStop() {
        // The connectivity receiver and the bus subscription are both released before the
        // superclass stops.
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * ME reads the id from Profile, while USER and COMMUNITY return the stored uid (0 for
     * COMMUNITY); -1 is returned only when there are no arguments.
     */
    private int resolveUserId(final Context context) {
        switch (type) {
            case ME:
                return Profile.getUserId(context);
            default:
                if (getArguments() != null)
                    return getArguments().getInt(Intent.EXTRA_UID);
        }

        return -1;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoading();
    }

    /**
     * Shows the spinner first, then initialises loader 32145 through RetrofitLoaderManager with
     * this fragment as callback.
     */
    final void startLoading() {
        final LoaderManager manager = getLoaderManager();
        swipeRefreshLayout.setRefreshing(true);
        RetrofitLoaderManager.initLoader(manager, 32145, UserEffectsFragment.this);
    }

    /**
     * An existing UserEffectsLoader is refreshed in place; otherwise, as after onError destroyed
     * it, a new loader is started.
     */
    final void refresh() {
        final Loader loader = getLoaderManager().getLoader(32145);
        if (loader instanceof UserEffectsLoader) {
            swipeRefreshLayout.setRefreshing(true);
            ((UserEffectsLoader) loader).refresh();
        } else {
            startLoading();
        }
    }

    @Override
    public final RetrofitLoader<List<Effect>, ?> createLoader() {
        final Context context = getContext();
        // The loader receives the feed type and the uid argument, which is 0 for ME and COMMUNITY;
        // the arguments must be present.
        return new UserEffectsLoader(context, RestClient.getClient(context), type, getArguments().getInt(Intent.EXTRA_UID));
    }

    @Override
    public final void onSuccess(List<Effect> effectDocs) {
        if (Utils.isFragmentDead(this)) return;

        // The empty view is attached only once a result arrives, so the empty state does not flash
        // during the first load.
        emptyRecyclerView.setEmptyView(emptyView);

        final Context context = getContext();

        // A null result is logged as a count of 0.
        AnalyticsEvent.logUserEffectsLoaded(context, type == Type.ME, resolveUserId(context),
                effectDocs != null ? effectDocs.size() : 0);

        // A non-null list replaces all adapter contents with one TemplateModel per Effect; a null
        // list leaves the current contents shown.
        if (effectDocs != null) {
            List<TypedContent> templates = new ArrayList<>();

            for (Effect effectDoc : effectDocs) {
                templates.add(new TemplateModel(context, effectDoc));
            }

            contentAdapter.setContents(templates);
            contentAdapter.notifyDataSetChanged();

            // The parent fragment is told the new count only when it implements
            // UserEffectsChangedListener.
            if (getParentFragment() instanceof UserEffectsChangedListener) {
                ((UserEffectsChangedListener) getParentFragment()).onEffectCountChanged(templates.size());
            }
        }

        // Clearing these lets the scroll listener request the next page.
        isLoading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public final void onError(Exception e) {
        if (Utils.isFragmentDead(this)) return;

        final Context context = getContext();

        // When offline, a receiver is registered so that a later connectivity event can refresh
        // the feed.
        if (!Utils.isNetworkConnected(context)) {
            registerConnectivityReceiver();
        }

        // With the loader destroyed, the next refresh() or onStart finds none and creates a fresh
        // loader through startLoading.
        getLoaderManager().destroyLoader(32145);
        // The snackbar's retry drops the connectivity receiver and then refreshes.
        ErrorHandler.showErrorSnackbar(context, e, emptyRecyclerView,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFragmentDead(UserEffectsFragment.this)) return;
                        unregisterConnectivityReceiver();
                        refresh();
                    }
                }, true);

        swipeRefreshLayout.setRefreshing(false);
        isLoading = false;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (Utils.isFragmentDead(UserEffectsFragment.this)) return;

            // Returns one position per span; findMax picks the furthest, since columns in a
            // staggered grid end at different items.
            final int[] into = layoutManager.findLastVisibleItemPositions(null);
            final int lastVisibleItem = FixStaggeredGridLayoutManager.findMax(into);
            if (lastVisibleItem == RecyclerView.NO_POSITION )
                return;

            final int totalItemCount = contentAdapter.getItemCount();
            // For example, with 10 items a last visible position of 9 counts as the end, while 8
            // does not; an empty adapter never counts.
            final boolean end = (totalItemCount > 0) && (lastVisibleItem >= totalItemCount - 1);

            if (!end)
                return;

            // Load the next page unless a load is already running
            final LoaderManager loaderManager;

            // A page is requested only if no page request is pending and it is not the case that
            // loader 32145 exists, is started and some loader is running.
            if (!isLoading &&
                    !(!Utils.isFragmentDead(UserEffectsFragment.this) &&
                            (loaderManager = getLoaderManager()).hasRunningLoaders() &&
                            loaderManager.getLoader(32145) != null &&
                            loaderManager.getLoader(32145).isStarted())) {
                final LoaderManager manager = getLoaderManager();
                if (manager != null) {
                    final Loader loader = manager.getLoader(32145);
                    if (loader instanceof UserEffectsLoader) {
                        final UserEffectsLoader effectsLoader = (UserEffectsLoader) loader;
                        // Once the loader reports endReached, scrolling requests nothing more.
                        if (effectsLoader.endReached)
                            return;
                        effectsLoader.loadNextPage();
                        isLoading = true;
                        swipeRefreshLayout.setRefreshing(true);
                        return;
                    }
                }
                // With no UserEffectsLoader present, a new one is created instead of paging.
                startLoading();
            }
        }
    };

    /**
     * Runs on the main thread; an event that arrives while still offline is ignored, so the
     * receiver stays registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isFragmentDead(this)) return;

        if (Utils.isNetworkConnected(getContext())) {
            unregisterConnectivityReceiver();
            ErrorHandler.hideSnackbars();
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private ConnectivityReceiver connectivityReceiver;

    /**
     * A receiver is registered at most once at a time, and never after the fragment is dead; a
     * failed registration is logged.
     */
    private void registerConnectivityReceiver() {
        if (Utils.isFragmentDead(this) || connectivityReceiver != null) return;
        final Context context = getContext();
        try {
            connectivityReceiver = new ConnectivityReceiver();
            context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (final Throwable throwable) {
            AnalyticsUtils.logException(throwable, context);
            Log.e(TAG, "", throwable);
        }
    }

    /**
     * The field is cleared only when unregistering succeeds, so a failure leaves the receiver
     * recorded.
     */
    final void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) return;
        final Context context = getContext();
        try {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (final Throwable throwable) {
            AnalyticsUtils.logException(throwable, context);
            Log.e(TAG, "", throwable);
        }
    }

    /**
     * Stored in arguments by ordinal, so the order ME, USER, COMMUNITY fixes how saved arguments
     * are read back.
     */
    public enum Type {
        ME, USER, COMMUNITY;

        public static final String EXTRA = "feed_type";

        /**
         * Out-of-range ordinals fall back to COMMUNITY; for example, 5 and -1 both give COMMUNITY.
         */
        public static Type create(int ordinal) {
            final Type[] values = Type.values();
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            return COMMUNITY;
        }

        /**
         * Maps each type to a fixed lowercase label.
         */
        public static String toString(Type feedType) {
            switch (feedType) {
                case ME:
                    return "my";
                case USER:
                    return "user";
                case COMMUNITY:
                    return "community";
            }
            return toString(COMMUNITY);
        }

        public final void saveState(Bundle args) {
            args.putInt(EXTRA, ordinal());
        }

        /**
         * A distinct number per type, passed to TypedContentAdapter as its adapter id.
         */
        public final int getAdapterId() {
            switch (this) {
                case ME:
                    return 347001;
                case USER:
                    return 347002;
                case COMMUNITY:
                    return 347003;
                default:
                    return 347009;
            }
        }

        /**
         * A missing Bundle or key reads as 0 and so gives ME, whereas an invalid stored ordinal
         * gives COMMUNITY through create.
         */
        public static Type restoreState(Bundle args) {
            return create(args != null ? args.getInt(EXTRA, 0) : 0);
        }
    }

    /**
     * Implemented by a parent fragment that wants the number of templates after each successful
     * load.
     */
    public interface UserEffectsChangedListener {
        void onEffectCountChanged(int count);
    }
}
