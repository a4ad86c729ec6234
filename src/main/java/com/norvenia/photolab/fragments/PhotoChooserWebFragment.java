/*
 * Runs a web image search tab in which one RecyclerView shows, in order, the recent web photos, a
 * space for the floating search panel, tags that start a search when tapped, and paged search
 * results, and hands a tapped or selected image to the parent PhotoChooserPagerFragment. Three
 * loaders in the activity's LoaderManager feed it: a cursor loader for recent items, and
 * Retrofit-based loaders for the tags and for the current query. Typing filters the tags and drops
 * any submitted query, while the keyboard search action or a tag tap sets mQuery, which hides the
 * tags and restarts the search loader. The grouped adapter is attached only after each needed load
 * has reported, and a scroll listener keeps the search overlay aligned with its placeholder row
 * and asks for more pages at the end. After a network failure a connectivity receiver is
 * registered, and tags and search are retried when an OnConnectionEvent finds the network up.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxItemDecoration;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.appbar.AppBarLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebRecentAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebTagAdapter;
import com.norvenia.photolab.adapters.groups.PlaceholderAdapter;
import com.norvenia.photolab.adapters.groups.RecentCursorAdapter;
import com.norvenia.photolab.adapters.groups.RecentGalleryDividerAdapter;
import com.norvenia.photolab.broadcasts.ConnectivityReceiver;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.client.ImageSearchClient;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.loaders.ImageSearchLoader;
import com.norvenia.photolab.loaders.ImageTagLoader;
import com.norvenia.photolab.loaders.RecentCursorLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the pager's callbacks for page selection, chooser closing, selection and permission
 * events; receives tag bind notifications from the tag adapter for view analytics; and adds extra
 * parameters when the tags collector sends its report.
 */
public class PhotoChooserWebFragment extends ToolbarFragment
        implements PhotoChooserWebTagAdapter.OnBindedCallback, PhotoChooser, MainTabsFragment.OnPageSelectedListener, ContentViewsCollector.SendResolver {
    public static final String logTag = Utils.getShortTag(PhotoChooserWebFragment.class);

    /**
     * Fixed IDs under which the search and tag loaders are looked up in the LoaderManager returned
     * by getLoaderManager().
     */
    public static final int WEB_LOADER_ID = 44465;
    public static final int TAGS_LOADER_ID = 74661;

    /**
     * Tab key passed to the loaders and to analytics. It is read from the arguments only when
     * there is no saved state, and defaults to "web".
     */
    @State
    public String mTab = "web";
    /**
     * Set by the page adapter when it switched this fragment to another tab.
     */
    public boolean tabChanged;

    /**
     * The submitted search term. When it is empty the fragment is in tag mode: no search loader
     * runs and the tag group is shown.
     */
    @State
    String mQuery = "";

    /**
     * Text of the search field, which can differ from mQuery while the user is typing. When it is
     * non-null it takes priority over mQuery when the view is restored.
     */
    @State
    String mCurrentEditText;

    /**
     * Set to 0 for each new query. The search callback logs the current value with the result and
     * then stores that result's item count in it.
     */
    @State
    int mResultOffset;

    // analytics only
    String searchSource;

    View searchCloseButton;
    EditText searchEditText;

    View searchEditTextContainer;
    ProgressBar searchProgressBar;
    private ProgressBar tagsProgressBar;
    EmptyRecyclerView recyclerView;
    FlexboxLayoutManager layoutManager;
    View emptyView;

    PhotoChooserWebImageAdapter imageAdapter;
    PhotoChooserWebRecentAdapter recentAdapter;
    RecentGalleryDividerAdapter recentDividerAdapter;
    /**
     * Column count of the image grid. It sets recentLimit and is passed to ImageSearchLoader.
     */
    int gridSpan;

    GroupRecyclerViewAdapter groupAdapter;
    PlaceholderAdapter placeholderAdapter;
    PhotoChooserWebTagAdapter tagAdapter;
    OverlayListener overlayListener;
    View overlayContainer;

    /**
     * Readiness flags checked by updateAdapter. Each load path, on success and on failure, sets
     * its flag so the list is never left unattached.
     */
    boolean tagsLoaded;
    boolean imageSearchDone;
    boolean recentLoaded;
    /**
     * Updated by the keyboard visibility listener. The delayed realigning scroll in scrollListener
     * runs only while it is true.
     */
    boolean keyboardVisible;
    /**
     * Set only by loadMoreResults and cleared by the search callbacks, so a page request counts as
     * loading even before the loader reports that it has started.
     */
    boolean searchLoading = false;
    private Unregistrar keyboardUnregistrar;

    /**
     * Row cap for the recent cursor loader. It is recomputed in onViewCreated from gridSpan before
     * onActivityCreated passes it in the loader args.
     */
    private int recentLimit = 8;
    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener;
    /**
     * While true, onBound skips collecting tag views. tagCallback.onSuccess sets it back to false.
     */
    public boolean ignoreQueryChanges = false;

    /**
     * Set just before registering and cleared after a successful unregister. A non-null value
     * makes registerConnectivityReceiver return early.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Gathers tag-view events per tab from onBound. It is active only between onResume and onPause
     * and is flushed through sendContentViews.
     */
    private final ContentViewsCollector<String, String> tagsCollector = new ContentViewsCollector<>("tags_collector", this, false);

    /**
     * Stores the tab under "web_tab_iws", the same key that onViewCreated reads and that the
     * recent loader args use.
     */
    public static PhotoChooserWebFragment newInstance(String tab) {
        PhotoChooserWebFragment fragment = new PhotoChooserWebFragment();
        Bundle args = new Bundle();
        args.putString("web_tab_iws", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_web_fragment, container, false);
    }

    /**
     * Builds the whole screen: the search field listeners, the grid, item click handling, the
     * grouped adapter, and the app bar and keyboard listeners. It ends by choosing tag mode from
     * mQuery and calling updateAdapter, which does nothing until the loaders have reported.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        Resources res = context.getResources();
        final FragmentActivity activity = getActivity();
        // Null when the parent is some other type; the selection callbacks below check for that
        // before forwarding.
        final PhotoChooserPagerFragment pagerFragment = getParentFragment() instanceof PhotoChooserPagerFragment
                ? (PhotoChooserPagerFragment) getParentFragment() : null;

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            mTab = args != null ? args.getString("web_tab_iws", "web") : "web";
        }

        overlayContainer = view.findViewById(R.id.overlay_container);

        searchEditTextContainer = view.findViewById(R.id.search_edit_text_container);
        searchEditText = view.findViewById(R.id.search_edit_text);
        // Restores the field before the TextWatcher below is added, so this setText does not run
        // the watcher and wipe mQuery.
        searchEditText.setText(mCurrentEditText != null ? mCurrentEditText : mQuery);

        searchCloseButton = view.findViewById(R.id.search_close_button);
        searchCloseButton.setVisibility(Utils.isTextEmpty(searchEditText.getText()) ? View.GONE : View.VISIBLE);

        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                // Clearing the query first drops the results. The following setText("") fires the
                // watcher, and its own setQuery("") then does nothing because the query is already
                // empty.
                setQuery("");
                searchEditText.setText("");
                searchCloseButton.setVisibility(View.GONE);

                setTagAdapterEnabled(true);
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                if (hasFocus) {
                    AnalyticsEvent.logSearchFocus(getContext(), mTab);
                }
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                AnalyticsEvent.logSearchFocus(getContext(), mTab);
                searchEditText.setCursorVisible(true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every edit shows the tags again, drops the submitted query (setQuery("") clears the
            // results and destroys the search loader) and filters the tags by the typed text. A
            // search starts only from the keyboard action or a tag tap.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;

                setTagAdapterEnabled(true);
                setQuery("");

                tagAdapter.filter2(s, filterListener);

                if (TextUtils.isEmpty(s)) {
                    searchCloseButton.setVisibility(View.GONE);
                } else {
                    searchCloseButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action with non-blank trimmed text starts a search.
                // Returning false in every other case lets the editor handle the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !Utils.isFragmentDead(PhotoChooserWebFragment.this)) {
                    String query = searchEditText.getText().toString().trim();
                    if (!Utils.isTextEmpty(query)) {
                        mResultOffset = 0;
                        // setText runs the TextWatcher, which shows the tags again and resets the
                        // query, so setQuery and setTagAdapterEnabled(false) must come after it.
                        // For input "  cats " the field becomes "cats" with the cursor at 4.
                        searchEditText.setText(query);
                        searchEditText.setSelection(query.length());
                        setQuery(query);
                        setTagAdapterEnabled(false);

                        searchEditText.setCursorVisible(false);
                        hideKeyboard();

                        // Records "search" as the source; the search callback later logs the
                        // result count with this value.
                        AnalyticsEvent.logSearch(getContext(), query, searchSource = "search", mTab);

                        return true;
                    }
                }

                return false;
            }
        });

        searchProgressBar = view.findViewById(R.id.search_progressbar);
        tagsProgressBar = view.findViewById(R.id.tags_progressbar);
        ResultProgressFragment.tintProgressBar(context, searchProgressBar);
        ResultProgressFragment.tintProgressBar(context, tagsProgressBar);

        recyclerView = view.findViewById(R.id.recycler_view);

        emptyView = view.findViewById(R.id.empty_view);

        // Size of one grid cell in pixels, used as the adapters' padding and as the column width
        // in the search panel layout.
        final int emptyViewPadding = PhotoChooserImageFragment.getCellSize(recyclerView);

        gridSpan = PhotoChooserImageFragment.getSpanCountForView(recyclerView);
        // Recent items fill one grid row in landscape and two in portrait, so a span of 4 gives 4
        // or 8.
        recentLimit = gridSpan * (res.getBoolean(R.bool.landscape) ? 1 : 2);

        layoutManager = new FlexboxLayoutManager(view.getContext());
        final int illuminateDividerSize = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);

        FlexboxItemDecoration flexboxItemDecoration = new FlexboxItemDecoration(context);
        // A transparent ColorDrawable whose intrinsic size equals the divider dimension makes the
        // decoration leave equal gaps between items without painting anything in them.
        flexboxItemDecoration.setDrawable(new ColorDrawable(0) {
            @Override
            public int getIntrinsicHeight() {
                return illuminateDividerSize;
            }

            @Override
            public int getIntrinsicWidth() {
                return illuminateDividerSize;
            }
        });

        recyclerView.addItemDecoration(flexboxItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Change animations are turned off on the next line, so updating an item in place is not
        // animated.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Clears the Glide request on recycled image holders, so a reused view does not receive an
        // image that was loaded for its earlier position.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public final void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                if (holder instanceof PhotoChooserWebImageAdapter.ImageHolder) {
                    Glide.with(PhotoChooserWebFragment.this).clear(((PhotoChooserWebImageAdapter.ImageHolder) holder).thumbnail);
                } else if (holder instanceof RecentCursorAdapter.RecentHolder) {
                    Glide.with(PhotoChooserWebFragment.this).clear(((RecentCursorAdapter.RecentHolder) holder).imageView);
                }
            }
        });

        recyclerView.addOnScrollListener(scrollListener);

        // Shared by the recent and web image groups. It maps the adapter position to a group and a
        // position inside that group, and shows an error toast when the item belongs to another
        // group, is invalid or has no position.
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this) || groupAdapter == null || Utils.isFragmentDead(pagerFragment))
                    return;

                final int adapterPosition = vh.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return;
                GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(adapterPosition);
                if (positionInfo == null || positionInfo.positionInGroup == RecyclerView.NO_POSITION) {
                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                GroupAdapter adapter = positionInfo.adapter;
                if (!(adapter instanceof PhotoChooserRecentAdapter) && !(adapter instanceof PhotoChooserWebImageAdapter)) {
                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                if (!adapter.isItemValid(positionInfo.positionInGroup)) {
                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                // Runs before the picked image is handed over. After this point only an invalid
                // recent row, the offline case and an empty web URI stop the handoff.
                pagerFragment.handleBackPress();

                int position = positionInfo.positionInGroup;
                if (adapter instanceof PhotoChooserRecentAdapter) {
                    if (!adapter.isItemValid(position)) {
                        Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                        return;
                    }
                    Cursor cursor = ((PhotoChooserRecentAdapter) adapter).getCursorAt(position);
                    if (cursor != null) {
                        ColumnIndex.RecentPublic of = ColumnIndex.RecentPublic.getInstance(cursor);
                        String id = cursor.getString(of.id);
                        String file = cursor.getString(of.file);
                        String uri = cursor.getString(of.uri);

                        // The size columns may hold NULL or another type. A dimension is read only
                        // when its cell is an integer, and a Size is built only when both width
                        // and height were read.
                        Integer realOriginalWidth = cursor.getType(of.originalWidth) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(of.originalWidth) : null;
                        Integer realOriginalHeight = cursor.getType(of.originalHeight) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(of.originalHeight) : null;

                        Integer originalWidth = cursor.getType(of.uploadWidth) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(of.uploadWidth) : null;
                        Integer originalHeight = cursor.getType(of.uploadHeight) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(of.uploadHeight) : null;

                        pagerFragment.loadRemoteImage(id, realOriginalWidth != null && realOriginalHeight != null ? new Size(realOriginalWidth, realOriginalHeight) : null,
                                file, uri, originalWidth != null && originalHeight != null ? new Size(originalWidth, originalHeight) : null, mTab,
                                ((RecentCursorAdapter.RecentHolder) vh).imageView, position);
                    }
                } else { // web
                    // When offline, the fragment waits for connectivity and offers a retry that
                    // reloads the tags and the search, instead of opening the image.
                    if (!Utils.isNetworkConnected(context)) {
                        registerConnectivityReceiver();
                        hideKeyboard();

                        ErrorHandler.showErrorSnackbar(context, new IOException(), recyclerView, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                                unregisterConnectivityReceiver();
                                refreshTags();
                                refreshSearch();
                            }
                        }, false);
                        return;
                    }
                    ImageSearchAPI.TestSearchItem item = ((PhotoChooserWebImageAdapter) adapter).getItemAt(position);
                    // A null item, or a contentUrl that parses to an empty URI, is ignored without
                    // any message.
                    Uri uri = item != null ? Utils.parseUri(item.contentUrl) : null;
                    if (Utils.isUriEmpty(uri))
                        return;

                    // Records the thumbnail URL for this remote URI before the pager receives it
                    // as a one-item list.
                    CacheAndUpload.putRemoteUri(uri, item.thumbnailUrl);
                    pagerFragment.addWebImages(Collections.singletonList(uri),
                            ((PhotoChooserWebImageAdapter.ImageHolder) vh).thumbnail, mTab, position, mQuery);
                }
            }
        };

        imageAdapter = new PhotoChooserWebImageAdapter(activity, emptyViewPadding, itemClickListener);
        // Only the recent group supports multi-choice. Selection start, end and count are
        // forwarded to the pager fragment when there is one.
        recentAdapter = new PhotoChooserWebRecentAdapter(activity, emptyViewPadding, savedInstanceState, itemClickListener, new MultiChoiceController.OnMultiChoiceListener() {
            @Override
            public final void onSelectionStarted() {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                if (pagerFragment != null) {
                    pagerFragment.onChooserSelected(PhotoChooserWebFragment.this);
                }
            }

            @Override
            public final void onSelectionEnded() {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                if (pagerFragment != null) {
                    pagerFragment.onChooserDeselected(PhotoChooserWebFragment.this);
                }
            }

            @Override
            public final void onSelectionChanged(int selectedCount) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                if (pagerFragment != null) {
                    pagerFragment.updateSelectionCount(selectedCount);
                }
            }

            @Override
            public final void onSelectionBlocked() {
            }
        });
        recentDividerAdapter = new RecentGalleryDividerAdapter(activity, RecentGalleryDividerAdapter.Type.WEB);

        // Reserves rows as tall as the search panel. The scroll listener positions the overlay at
        // the top of this placeholder.
        placeholderAdapter = new PlaceholderAdapter(activity, res.getDimensionPixelOffset(R.dimen.photo_chooser_search_panel_height));
        tagAdapter = new PhotoChooserWebTagAdapter(context);
        tagAdapter.bindedCallback = this;
        // Turns a tapped tag into a search, in the same way as the keyboard action. The field text
        // is set first, because its watcher resets the query, and then the tag text becomes
        // mQuery. Taps are ignored when the position falls outside the tag group or
        // isClickBlocked() returns true.
        tagAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(position);
                if (positionInfo == null || positionInfo.adapter != tagAdapter || positionInfo.positionInGroup < 0
                        || !tagAdapter.isItemValid(positionInfo.positionInGroup) || isClickBlocked())
                    return;
                ImageSearchAPI.Tag tag = tagAdapter.getTagAt(positionInfo.positionInGroup);
                if (tag == null) {
                    return;
                }
                AnalyticsEvent.logSearch(getContext(), tag.tag, searchSource = "list", mTab);
                mResultOffset = 0;
                searchEditText.setText(tag.tag);
                searchEditText.setSelection(tag.tag.length());
                setQuery(tag.tag);
                setTagAdapterEnabled(false);
                searchEditText.setCursorVisible(false);
                hideKeyboard();
            }
        });

        // Height left for the list below the search panel. For example, 1920 px minus 72, 168, 144
        // and 168 px for the status bar, toolbar, tabs and panel gives a gap row 1368 px tall.
        int screenHeight = res.getDisplayMetrics().heightPixels;
        screenHeight -= res.getDimensionPixelOffset(R.dimen.status_bar_height);
        screenHeight -= res.getDimensionPixelOffset(R.dimen.toolbar_height);
        screenHeight -= res.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height);
        screenHeight -= res.getDimensionPixelOffset(R.dimen.photo_chooser_search_panel_height);

        // Trailing placeholder of that height, so the list can scroll the search placeholder to
        // the top even when only a few results follow it.
        final PlaceholderAdapter gapAdapter = new PlaceholderAdapter(activity, screenHeight);

        // The group order sets the global positions: divider, recent items, search panel
        // placeholder, tags, search results, then the trailing gap.
        final ArrayList<GroupAdapter> list = new ArrayList<>(1);
        list.add(recentDividerAdapter);
        list.add(recentAdapter);
        list.add(placeholderAdapter);
        list.add(tagAdapter);
        list.add(imageAdapter);
        list.add(gapAdapter);
        groupAdapter = new GroupRecyclerViewAdapter(list);
        groupAdapter.setHasStableIds(true);

        groupAdapter.notifyGroupsChanged();

        // In NewPhotoChooserActivity the search field leaves room on its right. When portrait is
        // not held the margin is fixed; when it is held, an OverlayListener installed on the
        // activity switches the margin as the app bar collapses.
        if (activity instanceof NewPhotoChooserActivity) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchEditTextContainer.getLayoutParams();

            final int rightPaddingForCameraButton = Utils.dpToPx(8) + emptyViewPadding;
            if (!Utils.shouldHoldPortraitOrientation(context)) {
                params.rightMargin = rightPaddingForCameraButton;
                searchEditTextContainer.setLayoutParams(params);
            } else {
                overlayListener = new OverlayListener(PhotoChooserWebFragment.this, emptyViewPadding);
                ((NewPhotoChooserActivity) activity).offsetListener = overlayListener;
            }
        }

        final AppBarLayout appBarLayout = findAppBarLayout(activity);
        if (appBarLayout != null) {
            // Hides the keyboard when the app bar becomes fully expanded (offset 0). The expanded
            // field makes it react only when that state changes, not on every offset.
            appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
                boolean expanded = false;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    boolean expanded = offset == 0;

                    if (!Utils.isFragmentDead(PhotoChooserWebFragment.this) && expanded != this.expanded) {
                        this.expanded = expanded;
                        if (expanded) {
                            hideKeyboard();
                        }
                    }
                }
            };

            appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
        }

        // When the keyboard opens, collapses the app bar and scrolls the list by the overlay's
        // current translation, so the search placeholder moves to the top. keyboardVisible is
        // updated even when the fragment is dead.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public final void onVisibilityChanged(boolean isOpen) {
                keyboardVisible = isOpen;
                if (!Utils.isFragmentDead(PhotoChooserWebFragment.this) && isOpen) {
                    AppBarLayout appBarLayout = findAppBarLayout(activity);
                    if (appBarLayout != null) {
                        appBarLayout.setExpanded(false);
                    }
                    final int dy = (int) overlayContainer.getTranslationY();
                    if (dy != 0) {
                        recyclerView.smoothScrollBy(0, dy);
                    }
                }
            }
        });

        // The tags start visible only when no query has been submitted.
        setTagAdapterEnabled(Utils.isTextEmpty(mQuery));

        updateAdapter();
    }

    // attach the adapter only once the recent items, the tags and (for a query) the search results are loaded
    final void updateAdapter() {
        // Once groupAdapter is attached, later calls stop at this check. Until then the list stays
        // empty, which is why each load callback calls this after setting its flag.
        if (recyclerView != null && recyclerView.getAdapter() != groupAdapter) {
            if (recentLoaded && tagsLoaded && (Utils.isTextEmpty(mQuery) || imageSearchDone)) {
                recyclerView.setAdapter(groupAdapter);
            }
        }
    }

    /**
     * Looks up R.id.app_bar_similar first, then R.id.app_bar_layout, and returns null when neither
     * view is an AppBarLayout.
     */
    private static AppBarLayout findAppBarLayout(Activity activity) {
        View root = activity.findViewById(R.id.app_bar_similar);
        if (!(root instanceof AppBarLayout)) {
            root = activity.findViewById(R.id.app_bar_layout);
            if (!(root instanceof AppBarLayout)) {
                return null;
            }
        }
        return (AppBarLayout) root;
    }

    @NonNull
    @Override
    public LoaderManager getLoaderManager() {
        // Uses the activity's LoaderManager while attached, so loaders under the fixed IDs belong
        // to the activity rather than to this fragment. Otherwise it falls back to the fragment's
        // own manager.
        return getActivity() != null ? LoaderManager.getInstance(getActivity()) : super.getLoaderManager();
    }

    /**
     * Shows or hides the whole tag group. It does nothing before onViewCreated creates the tag
     * adapter.
     */
    private void setTagAdapterEnabled(boolean enabled) {
        if (tagAdapter != null) {
            tagAdapter.setVisible(enabled);
        }
    }

    public final void hideKeyboard() {
        if (Utils.isFragmentDead(this) || searchEditText == null) return;
        Utils.hideKeyboard(getActivity(), searchEditText);
    }

    @Override
    public void onStart() {
        // Registers for EventBus events. Then, if either the search loader or the tag loader is
        // absent, it reloads both when online, or waits for connectivity when offline.
        super.onStart();

        EventBus.getDefault().register(this);

        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null && (loaderManager.getLoader(WEB_LOADER_ID) == null || loaderManager.getLoader(TAGS_LOADER_ID) == null)) {
            if (Utils.isNetworkConnected(getContext())) {
                ErrorHandler.hideSnackbars();
                if (!Utils.isFragmentDead(this)) {
                    refreshTags();
                    refreshSearch();
                }
            } else {
                registerConnectivityReceiver();
            }
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the connectivity receiver and the EventBus registration are dropped
        // while the fragment is stopped.
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so recentLimit already reflects the grid span. The recent
        // loader gets the tab and the limit through its args, and the search loader starts only
        // when a query was restored.
        super.onActivityCreated(savedInstanceState);

        final LoaderManager loaderManager = getLoaderManager();
        final Bundle args = new Bundle();
        args.putString("web_tab_iws", mTab);
        args.putInt("web_recent_limit", recentLimit);
        loaderManager.initLoader(93674, args, recentCursorCallbacks);

        loadTags();

        if (!Utils.isTextEmpty(mQuery)) {
            loadImageSearch();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies typed but unsubmitted text into mCurrentEditText before super runs, so
        // onViewCreated can put it back.
        if (searchEditText != null) {
            mCurrentEditText = searchEditText.getText().toString();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        tagsCollector.setActive(true);
    }

    @Override
    public void onPause() {
        // Flushes the collected tag views before the collector is turned off.
        sendContentViews();
        tagsCollector.setActive(false);
        super.onPause();
    }

    @Override
    public final void onBound(String tag) {
        // Called by the tag adapter as each tag is bound. It records the tag for the current tab
        // unless query changes are being ignored.
        if (Utils.isFragmentDead(this) || ignoreQueryChanges) return;

        tagsCollector.collect(mTab, tag);
    }

    public final void sendContentViews() {
        final FragmentActivity activity = getActivity();

        // Flushes the tag views for any activity except a MainActivity whose web banner has not
        // stopped.
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).isWebBannerStopped())) {
            tagsCollector.flush();
        }
    }

    @Override
    public final void appendAnalyticsParams(StringBuilder sb) {
        AnalyticsEvent.addContentViews(getContext(), sb, mTab);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the keyboard listener that onViewCreated registered.
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
        }

        // The app bar listener is removed while the fragment is still attached to its activity.
        if (appBarOffsetListener != null && getActivity() != null) {
            Activity activity = getActivity();
            AppBarLayout appBarLayout = findAppBarLayout(activity);
            if (appBarLayout != null) {
                appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setTagsProgressVisible(boolean visible) {
        if (tagsProgressBar != null) {
            tagsProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void loadTags() {
        // Shows the tag spinner and starts the tag loader through RetrofitLoaderManager under
        // TAGS_LOADER_ID.
        setTagsProgressVisible(true);
        RetrofitLoaderManager.initLoader(getLoaderManager(), TAGS_LOADER_ID, tagCallback);
    }

    final void refreshTags() {
        final Loader loader = getLoaderManager().getLoader(TAGS_LOADER_ID);
        // An existing ImageTagLoader is reloaded in place and the refresh is logged. When there is
        // no such loader yet, it falls back to loadTags.
        if (loader instanceof ImageTagLoader) {
            setTagsProgressVisible(true);
            ((ImageTagLoader) loader).reload();
            AnalyticsEvent.logTagsRefresh(getContext(), mTab);
        } else {
            loadTags();
        }
    }

    /**
     * Clears the query and the shown results, before the fragment switches to another tab.
     */
    public final void resetContent() {
        // The loaders keep running here. prepareReload's refreshSearch then finds the empty query
        // and destroys the search loader.
        mQuery = "";
        mCurrentEditText = null;
        if (imageAdapter != null) {
            imageAdapter.setItems(null);
        }
        if (tagAdapter != null) {
            tagAdapter.setTags(null);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the content of the tab just set: its tags, and the current query.
     */
    public final void prepareReload() {
        loadTags();
        // Because resetContent cleared mQuery, refreshSearch here hides the spinner and destroys
        // the search loader.
        refreshSearch();
    }

    final void loadImageSearch() {
        final LoaderManager loaderManager = getLoaderManager();
        // Shows the spinner and starts the search loader. createLoader captures mTab, mQuery and
        // gridSpan at that moment.
        searchProgressBar.setVisibility(View.VISIBLE);
        RetrofitLoaderManager.initLoader(loaderManager, WEB_LOADER_ID, imageSearchCallback);
    }

    final void setQuery(String q) {
        // An equal query returns early, so repeating the same value neither clears the results nor
        // restarts the search. A new value also becomes the field text to save, and the old
        // results and the empty view are cleared before refreshSearch.
        if (Utils.isStringEqual(mQuery, q)) {
            return;
        }
        mQuery = q;
        mCurrentEditText = mQuery;
        if (imageAdapter != null) {
            imageAdapter.setItems(null);
            emptyView.setVisibility(View.GONE);
        }
        refreshSearch();
    }

    final void refreshSearch() {
        final LoaderManager loaderManager = getLoaderManager();
        // With an empty query, the spinner is hidden and the search loader is destroyed. Otherwise
        // an existing ImageSearchLoader gets the new term, and when there is none a new loader is
        // started.
        if (Utils.isTextEmpty(mQuery)) {
            searchProgressBar.setVisibility(View.GONE);
            loaderManager.destroyLoader(WEB_LOADER_ID);
        } else {
            final Loader loader = loaderManager.getLoader(WEB_LOADER_ID);
            if (loader instanceof ImageSearchLoader) {
                searchProgressBar.setVisibility(View.VISIBLE);
                ((ImageSearchLoader) loader).setSearchTerm(mQuery);
            } else {
                loadImageSearch();
            }
        }
    }

    private boolean isSearchLoading() {
        // True while a page request is pending, or when the LoaderManager has running loaders and
        // the search loader is started.
        if (searchLoading) {
            return true;
        }
        if (Utils.isFragmentDead(this)) {
            return false;
        }
        final LoaderManager loaderManager = getLoaderManager();
        return loaderManager.hasRunningLoaders() && loaderManager.getLoader(WEB_LOADER_ID) != null
                && loaderManager.getLoader(WEB_LOADER_ID).isStarted();
    }

    // requests the next page of the current query
    private void loadMoreResults() {
        // Does nothing while a request is in flight or in tag mode, so repeated scroll events near
        // the end do not stack up requests.
        if (Utils.isFragmentDead(this) || isSearchLoading() || Utils.isTextEmpty(mQuery)) {
            return;
        }
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            final Loader loader = loaderManager.getLoader(WEB_LOADER_ID);
            if (loader instanceof ImageSearchLoader) {
                ImageSearchLoader searchLoader = (ImageSearchLoader) loader;
                // Once the loader reports endReached, nothing more is requested, and the return
                // also skips creating a new loader.
                if (!searchLoader.endReached) {
                    searchLoader.loadMore = true;
                    searchLoader.reload();
                    searchLoading = true;
                    searchProgressBar.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        // Reached only when no ImageSearchLoader exists; a fresh search then starts.
        loadImageSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(OnConnectionEvent event) {
        if (Utils.isFragmentDead(this))
            return;
        if (Utils.isNetworkConnected(getContext())) {
            unregisterConnectivityReceiver();
            ErrorHandler.hideSnackbars();

            refreshTags();
            refreshSearch();
        }
    }

    final void registerConnectivityReceiver() {
        if (Utils.isFragmentDead(this) || connectivityReceiver != null)
            return;

        final Context context = getContext();
        // Registration errors are logged and reported, not thrown.
        try {
            connectivityReceiver = new ConnectivityReceiver();
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, context);
            Log.e(logTag, "", e);
        }
    }

    final void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null)
            return;
        final Context context = getContext();
        // The field is cleared only after a successful unregister, so a failed attempt leaves it
        // set.
        try {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, context);
            Log.e(logTag, "", e);
        }
    }

    /**
     * Keeps the search overlay pinned to the placeholder row, and asks for more results once the
     * end of the list is visible.
     */
    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Scrolls the list by the overlay offset so the placeholder reaches the top. onScrolled
        // posts it with a delay, and it does nothing if the keyboard has closed in the meantime.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (Utils.isFragmentDead(PhotoChooserWebFragment.this) || !keyboardVisible) return;
                int dy = (int) overlayContainer.getTranslationY();
                if (dy != 0) {
                    recyclerView.smoothScrollBy(0, dy);
                }
            }
        };

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this) || layoutManager == null || groupAdapter == null)
                return;

            int lastVisible = layoutManager.findLastVisibleItemPosition();
            int firstInvisible = -1;

            if (PhotoChooserWebFragment.this.recyclerView != null && groupAdapter != null && placeholderAdapter != null) {
                // Global position of the placeholder's first row. A value of 0 means no recent
                // rows or divider come before it.
                firstInvisible = groupAdapter.getGlobalPosition(placeholderAdapter, 0);
            }

            // The overlay's translation follows the placeholder: its top when it is laid out,
            // clamped at 0 once it has scrolled past, or the bottom of the last visible row when
            // it lies below the screen. With the placeholder top at 320 px the overlay moves down
            // 320 px; at -80 px it stays at 0.
            int keyboardTolerance = 0;
            View firstInvisibleView;
            if (firstInvisible != 0) {
                if (firstInvisible != -1 && (firstInvisibleView = layoutManager.findViewByPosition(firstInvisible)) != null) {
                    keyboardTolerance = Math.max(0, firstInvisibleView.getTop());
                } else if (lastVisible != -1 && firstInvisible > lastVisible && (firstInvisibleView = layoutManager.findViewByPosition(lastVisible)) != null) {
                    keyboardTolerance = Math.max(0, firstInvisibleView.getBottom());
                }
            }

            // While the keyboard is open, each scroll restarts a 200 ms timer, so the realigning
            // scroll runs once scrolling pauses.
            if (keyboardTolerance != 0) {
                if (keyboardVisible) {
                    PhotoChooserWebFragment.this.recyclerView.removeCallbacks(runnable);
                    PhotoChooserWebFragment.this.recyclerView.postDelayed(runnable, 200L);
                }
            }

            overlayContainer.setTranslationY(keyboardTolerance);

            // The last item is the trailing gap row, so the request fires when the gap comes into
            // view. With 50 items, lastVisible 49 calls loadMoreResults.
            if (lastVisible != RecyclerView.NO_POSITION) {
                final int itemCount = groupAdapter.getItemCount();
                if (itemCount > 0 && lastVisible >= itemCount - 1) {
                    loadMoreResults();
                }
            }
        }
    };

    final Filter.FilterListener filterListener = new Filter.FilterListener() {
        @Override
        public void onFilterComplete(int count) {
            // Runs after tag filtering ends, whether started from the watcher or from tagCallback.
            // It marks the tags as loaded, has the layout re-measure from the first item and tries
            // to attach the list.
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this) || layoutManager == null || recyclerView == null)
                return;

            tagsLoaded = true;
            layoutManager.onItemsUpdated(recyclerView, 0, 1);
            updateAdapter();
        }
    };

    final RetrofitLoader.Callback<ImageSearchAPI.TestSearch> imageSearchCallback = new RetrofitLoader.Callback<ImageSearchAPI.TestSearch>() {
        @Override
        public final void onSuccess(ImageSearchAPI.TestSearch data) {
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this))
                return;

            // A null response or an empty value list counts as no results and shows the empty
            // view.
            final boolean empty = data == null || Utils.isEmpty(data.value);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

            int count = empty ? 0 : data.value.size();

            AnalyticsEvent.logSearchResults(getContext(), mQuery, searchSource, count, mTab, mResultOffset);

            // The offset logged above is the value from before this response; it is now replaced
            // with this response's item count.
            mResultOffset = count;

            // A null response leaves the adapter's items untouched.
            if (data != null && imageAdapter != null) {
                imageAdapter.setItems(data.value);
            }
            searchLoading = false;
            searchProgressBar.setVisibility(View.GONE);

            imageSearchDone = true;
            updateAdapter();
        }

        @Override
        public final void onError(Exception exception) {
            // On failure, registers for connectivity when offline and destroys the search loader,
            // so the retry's refreshSearch creates a new one. The search is still marked done so
            // the list can be attached.
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this))
                return;

            Context context = getContext();
            if (!Utils.isNetworkConnected(context)) {
                registerConnectivityReceiver();
            }
            getLoaderManager().destroyLoader(WEB_LOADER_ID);

            hideKeyboard();
            ErrorHandler.showErrorSnackbar(context, exception, recyclerView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                    unregisterConnectivityReceiver();
                    refreshTags();
                    refreshSearch();
                }
            }, false);

            searchProgressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            searchLoading = false;

            imageSearchDone = true;
            updateAdapter();
        }

        @Override
        public final RetrofitLoader<ImageSearchAPI.TestSearch, ?> createLoader() {
            final Context context = getContext();
            // Captures the tab, the query and the grid span when the loader is created. Later
            // query changes reach it through setSearchTerm.
            return new ImageSearchLoader(context, ImageSearchClient.getClient(context), mTab, mQuery, gridSpan);
        }
    };

    final RetrofitLoader.Callback<List<ImageSearchAPI.Tag>> tagCallback = new RetrofitLoader.Callback<List<ImageSearchAPI.Tag>>() {
        @Override
        public final void onSuccess(List<ImageSearchAPI.Tag> tags) {
            // When a list arrives, the tags are stored and filtered by the current field text, and
            // filterListener then sets tagsLoaded. Without a list, tagsLoaded is set here
            // directly.
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this))
                return;

            setTagsProgressVisible(false);
            ignoreQueryChanges = false;

            AnalyticsEvent.logTagsLoaded(getContext(), mTab);

            if (tags != null && tagAdapter != null && searchEditText != null) {
                tagAdapter.allTags = tags;
                tagAdapter.filter2(searchEditText.getText(), filterListener);
            } else {
                tagsLoaded = true;
                updateAdapter();
            }
        }

        @Override
        public final void onError(Exception exception) {
            // Marks the tags as loaded despite the failure so the list still attaches. Destroying
            // the loader lets refreshTags start a new one through loadTags.
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this))
                return;

            setTagsProgressVisible(false);

            if (!Utils.isNetworkConnected(getContext())) {
                registerConnectivityReceiver();
            }
            getLoaderManager().destroyLoader(TAGS_LOADER_ID);

            hideKeyboard();

            tagsLoaded = true;
            updateAdapter();
        }

        @Override
        public final RetrofitLoader<List<ImageSearchAPI.Tag>, ?> createLoader() {
            final Context context = getContext();
            return new ImageTagLoader(context, ImageSearchClient.getClient(context), mTab);
        }
    };

    final LoaderManager.LoaderCallbacks<Cursor> recentCursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
            final Context context = getContext();
            // Reads the limit and the tab from the args, using 8 and "web" when they are absent. A
            // limit of zero or less also becomes 8.
            int limit = args != null ? args.getInt("web_recent_limit", 8) : 8;
            if (limit <= 0) limit = 8;
            String tab = args != null ? args.getString("web_tab_iws", "web") : "web";
            return (new RecentCursorLoader(context, tab, limit));
        }

        @Override
        public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or closed cursor is ignored and does not set recentLoaded.
            if (Utils.isFragmentDead(PhotoChooserWebFragment.this) || loader == null || data == null || data.isClosed()) return;

            switch (loader.getId()) {
                // Only the recent loader ID passed to initLoader in onActivityCreated is handled.
                case 93674: {
                    try {
                        // The divider shows only when there are recent rows. The recent count also
                        // decides the extended panel height, which is why applyLayout follows the
                        // swap.
                        final boolean visible = data.getCount() > 0;
                        recentDividerAdapter.setVisible(visible);
                        if (recentAdapter != null) {
                            recentAdapter.swapCursor(data, true);
                            if (overlayListener != null) {
                                overlayListener.applyLayout();
                            }
                            layoutManager.onItemsUpdated(recyclerView, 0, 1);
                        }
                        // rerun the scroll handling with a zero delta
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Utils.isFragmentDead(PhotoChooserWebFragment.this)) return;
                                // The placeholder moves when recent rows are added, so the overlay
                                // is realigned after layout.
                                scrollListener.onScrolled(recyclerView, 0, 0);
                            }
                        }, 100);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Set even after an exception above, so the list can still be attached.
                    recentLoaded = true;
                    updateAdapter();
                    break;
                }
            }
        }

        @Override
        public final void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor when the loader is reset.
            try {
                if (recentAdapter != null) {
                    recentAdapter.swapCursor(null, true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Switches the search field's right margin and the placeholder height as the app bar
     * collapses. It is created, and set as the activity's offsetListener, only when portrait is
     * held.
     */
    private class OverlayListener implements AppBarLayout.OnOffsetChangedListener {
        final PhotoChooserWebFragment fragment;
        final int columnWidth, panelHeight, maxHeight;
        final ViewGroup.MarginLayoutParams containerMargins;
        final int collapsedRightMargin, expandedRightMargin;
        private Boolean offsetCollapsed;
        private Boolean lastOffsetCollapsed = null;

        /**
         * columnWidth is one grid cell; maxHeight is the larger of that width and the search panel
         * height.
         */
        private OverlayListener(PhotoChooserWebFragment fragment, int columnWidth) {
            this.fragment = fragment;
            this.columnWidth = columnWidth;
            this.panelHeight = fragment.getResources().getDimensionPixelOffset(R.dimen.photo_chooser_search_panel_height);
            this.maxHeight = Math.max(this.panelHeight, columnWidth);
            this.containerMargins = (ViewGroup.MarginLayoutParams) fragment.searchEditTextContainer.getLayoutParams();
            this.collapsedRightMargin = Utils.dpToPx(12);
            this.expandedRightMargin = columnWidth + Utils.dpToPx(8);
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Counts as collapsed once the app bar has scrolled to within one column of fully
            // hidden. With a 600 px bar and 200 px columns the limit is -400, so an offset of -450
            // is collapsed.
            this.offsetCollapsed = verticalOffset < columnWidth - appBarLayout.getHeight();
            applyLayout();
        }

        public final void applyLayout() {
            if (Utils.isFragmentDead(fragment) || offsetCollapsed == null) return;

            // The taller panel is used only when collapsed with no recent items. When the column
            // is no taller than the panel, both heights match and the placeholder is left alone.
            // For example, a 168 px panel and 270 px column give 270 px.
            boolean needExtendedPanel = offsetCollapsed && (recentAdapter == null || recentAdapter.getItemCount() == 0);
            if (panelHeight != maxHeight) {
                placeholderAdapter.setHeight(needExtendedPanel ? maxHeight : panelHeight);
            }

            // The margin is written only when the collapsed state changes, not on every offset.
            if (lastOffsetCollapsed != null && lastOffsetCollapsed == offsetCollapsed) {
                return;
            }

            // Uses expandedRightMargin (one column plus 8 dp) when collapsed and
            // collapsedRightMargin (12 dp) otherwise.
            containerMargins.rightMargin = offsetCollapsed ? expandedRightMargin : collapsedRightMargin;
            fragment.searchEditTextContainer.setLayoutParams(containerMargins);

            this.lastOffsetCollapsed = offsetCollapsed;
        }
    }

    @Override
    public final void onPageDeselected() {
        // do nothing
    }

    @Override
    public final void onChooserClosed() {
        // Refreshes the recent adapter's multi-choice state only when something is selected.
        if (hasSelection()) {
            recentAdapter.updateMultiChoice();
        }
    }

    @Override
    public final boolean hasSelection() {
        // True when the recent adapter has at least one selected position; false when there is no
        // adapter.
        return (recentAdapter != null ? recentAdapter.multiChoiceController.selectedPositions.size() : 0) > 0;
    }

    @Override
    public final void onPermissionDenied() {
        // Clears focus from whichever view holds it and hides the keyboard. Nothing happens when
        // no view has focus.
        if (Utils.isFragmentDead(this))
            return;
        View rootView = getActivity().getCurrentFocus();
        if (rootView != null) {
            rootView.clearFocus();
            hideKeyboard();
        }
    }

    @Override
    public final void onPhotoSelected(String tab) {
        // Saves the selected recent items for the given tab in the background, and returns without
        // doing anything when nothing is selected.
        if (!hasSelection() || recentAdapter == null)
            return;
        final List list = recentAdapter.multiChoiceController.selectedPositions;
        if (list.size() <= 0)
            return;
        PhotoChooserImageFragment.saveRecentInBackground(PhotoChooserWebFragment.this, recentAdapter, list, tab);
    }

    @Override
    public final void onPageSelected() {
        // do nothing
    }
}
