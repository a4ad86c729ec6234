/*
 * Shows one tab of a photo chooser as a grid: album images, recent items, or face-detected images,
 * fed by cursor loaders into one grouped RecyclerView adapter. onViewCreated reads the Type
 * argument, chains the group adapters (an optional camera tile, a primary cursor adapter, and on a
 * Recent tab a divider, a secondary cursor adapter and possibly a progress item), then starts
 * loaders keyed by the type's loader id. onLoadFinished sends each cursor to the primary or
 * secondary adapter by loader id and recomputes the full-span rows. On face tabs, scrolling to the
 * end starts a WorkManager face-finding job, and the job's state drives the progress item. Recent
 * selections are reported to the parent pager, saved with instance state, and hidden through
 * RecentImageSource on a background thread once a photo is chosen.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.CameraItemAdapter;
import com.norvenia.photolab.adapters.groups.CursorRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.FaceFinderProgressAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserFaceAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.RecentCursorAdapter;
import com.norvenia.photolab.adapters.groups.RecentGalleryDividerAdapter;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.loaders.AlbumImagesCursorLoader;
import com.norvenia.photolab.loaders.FaceImagesCursorLoader;
import com.norvenia.photolab.loaders.RecentCursorLoader;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Serves as the loader callbacks for its own cursors and as the PhotoChooser that the parent pager
 * calls for selection, close, permission and photo-chosen events.
 */
public class PhotoChooserImageFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks, PhotoChooser,
        MainTabsFragment.OnPageSelectedListener {
    public static final String TAG = Utils.getTag(PhotoChooserImageFragment.class);

    private EmptyRecyclerView recyclerView;
    private FullSpanGridLayoutManager layoutManager;
    private View emptyView;
    private String albumName;
    /**
     * True when a camera tile comes first in the grid; it shifts the full-span positions and the
     * face-finder row math by one cell.
     */
    private boolean hasCamera;
    private RecentGalleryDividerAdapter galleryDividerAdapter;
    private FaceFinderProgressAdapter faceFinderProgressAdapter;
    /**
     * Concatenates the group adapters in the order built in onViewCreated; click handling maps
     * flat positions back through getPositionInfo.
     */
    GroupRecyclerViewAdapter adapter;
    /**
     * Holds the cursor for the tab's own loader id (Album, Recent or Face).
     */
    private CursorRecyclerViewAdapter primaryAdapter;
    /**
     * Created only on a Recent tab, where it receives the GalleryRecent or FaceRecent cursor shown
     * below the divider.
     */
    private CursorRecyclerViewAdapter secondaryAdapter;
    public Type type;
    /**
     * Computed once in onViewCreated from the window's visible width and shared by the adapters,
     * the spacing decoration and the face-finder math.
     */
    private int spanCount;
    /**
     * Updated by the WorkManager list observer and set early when a job starts, so
     * runFaceFinderIfScrolledDown does not queue a second job while one runs.
     */
    private boolean isFaceFinderRunning;
    /**
     * Non-null from a successful start until that job reaches a finished state; while set, no new
     * job is started.
     */
    private UUID faceFinderWorkId;
    /**
     * Once a finished job reports the end through isEnd, this stays true and stops any further
     * face-finder starts for this view.
     */
    private boolean isFaceFinderFinished;

    public PhotoChooserImageFragment() {

    }

    /**
     * Tab kinds, each with a distinct loader id. The factories here pass only Album, Recent or
     * Face as arguments; GalleryRecent and FaceRecent serve only as the secondary loader of a
     * Recent tab.
     */
    public enum Type implements Parcelable {
        Album(73001), Recent(73002), GalleryRecent(73003), Face(73004), FaceRecent(73005);

        public static final String EXTRA = Type.class.getName();

        /**
         * Parcels by ordinal rather than by loader id, so reordering the constants changes what
         * saved arguments decode to.
         */
        public static final Creator<Type> CREATOR = new Creator<Type>() {
            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }

            @Override
            public Type createFromParcel(Parcel parcel) {
                return Type.values()[parcel.readInt()];
            }
        };

        public final int loaderId;

        Type(int loaderId) {
            this.loaderId = loaderId;
        }

        @Override
        public void writeToParcel(Parcel dest, int f) {
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    ;

    /**
     * Drops results once the fragment is dead, for null or closed cursors, and for ids outside the
     * five Type loaders. It then routes the cursor, recomputes the full-span rows and toggles the
     * empty view.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (Utils.isDead(this) || (loader == null) || (cursor == null) || cursor.isClosed())
            return;

        int id = loader.getId();

        if (type == null || (id != Type.Album.loaderId && id != Type.Recent.loaderId
                && id != Type.GalleryRecent.loaderId && id != Type.Face.loaderId
                && id != Type.FaceRecent.loaderId)) {
            return;
        }

        try {
            // Cursors from the secondary loaders go to secondaryAdapter only on a Recent tab;
            // every other id, the tab's own included, goes to primaryAdapter.
            if ((id == Type.GalleryRecent.loaderId || id == Type.FaceRecent.loaderId)
                    && type.loaderId == Type.Recent.loaderId) {
                if (secondaryAdapter != null) {
                    secondaryAdapter.swapCursor(cursor, true);
                }
            } else {
                if (primaryAdapter != null) {
                    primaryAdapter.swapCursor(cursor, true);
                    if (recyclerView != null) {
                        // An empty recent cursor detaches the whole grouped adapter, which also
                        // hides the camera tile and the gallery section, and leaves only the empty
                        // view. The next non-empty load reattaches the adapter.
                        if ((id == Type.Recent.loaderId) && cursor.getCount() == 0) {
                            recyclerView.setAdapter(null);
                        } else if (recyclerView.getAdapter() != adapter) {
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }
            }

            if (type == Type.Recent) {
                if (id == Type.GalleryRecent.loaderId
                        || id == Type.FaceRecent.loaderId) {
                    if (galleryDividerAdapter != null) {
                        // The divider shows only while the secondary section has rows.
                        galleryDividerAdapter.setVisible(cursor.getCount() != 0);
                    }
                }

                if (primaryAdapter != null) {
                    // The first mark is the divider's flat index, directly after the camera tile
                    // and the primary rows. For example, with a camera and 10 recents the divider
                    // sits at 11.
                    int headers = hasCamera ? 1 : 0;

                    int itemCount = primaryAdapter.getItemCount();
                    layoutManager.fullSpanRects.clear();
                    layoutManager.markFullSpan(itemCount + headers);

                    if (secondaryAdapter != null && faceFinderProgressAdapter != null) {
                        // The progress item comes after the divider and the secondary rows. With a
                        // camera, 10 recents and 20 faces it is 10 + 1 + 1 + 20 = 32.
                        layoutManager.markFullSpan(itemCount + headers + 1 + secondaryAdapter.getItemCount());
                    }
                }
            } else if (type == Type.Face) {
                // On a Face tab only the progress item spans the full width, placed after the
                // camera tile and the face rows. With a camera and 30 faces that is 31.
                layoutManager.fullSpanRects.clear();
                layoutManager.markFullSpan((hasCamera ? 1 : 0) + cursor.getCount());
            }

            // Only the tab's own loader controls the empty view, so an empty secondary cursor on a
            // Recent tab never shows it.
            if (id == type.loaderId) {
                emptyView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registered in onViewCreated with this fragment as the lifecycle owner, so updates stop with
     * the fragment's lifecycle.
     */
    private Observer<List<WorkInfo>> faceFinderObserver = list -> observeFaceFinder(list);

    /**
     * Records the running flag before the dead check, so the flag stays current even when no UI is
     * updated. When nothing is running, the next batch may start if the user is already at the
     * end.
     */
    private void observeFaceFinder(List<WorkInfo> list) {
        isFaceFinderRunning = FaceFinderService.isRunning(list);
        if (Utils.isDead(this) || faceFinderProgressAdapter == null) {
            return;
        }
        if (!isFaceFinderRunning) {
            runFaceFinderIfScrolledDown();
        }
        faceFinderProgressAdapter.setLoading(isFaceFinderRunning);
    }

    /**
     * Does nothing once finishing has been reported, while a job started here is pending, or
     * before the face progress adapter exists. Otherwise it starts a batch only when the last item
     * is visible and no job is running.
     */
    final void runFaceFinderIfScrolledDown() {
        if (!isFaceFinderFinished
                && faceFinderWorkId == null
                && layoutManager != null
                && faceFinderProgressAdapter != null
                && !Utils.isDead(this)) {
            int scrollToEndCount = 1;

            int adapterItemCount = layoutManager.getItemCount();
            // With scrollToEndCount at 1, the grid counts as at its end when the last visible
            // position reaches the final item, which is the progress tile.
            boolean isScrolledToEnd = layoutManager.findLastVisibleItemPosition() >= adapterItemCount - scrollToEndCount;
            if (isScrolledToEnd && !isFaceFinderRunning) {
                // On a Face tab the face rows live in primaryAdapter. On a Recent tab they live in
                // secondaryAdapter.
                int faceAdapterItemCount = type == Type.Face
                        ? primaryAdapter.getItemCount()
                        : secondaryAdapter.getItemCount();
                // On a Recent tab the face section follows the full-span divider and starts on a
                // fresh row, so the camera tile only shifts alignment on a Face tab.
                int headers = type == Type.Face
                        ? (hasCamera ? 1 : 0)
                        : 0;
                // Asks for enough faces to fill the current partial row plus two full rows. With 4
                // columns, 9 faces and a camera, 10 % 4 = 2 gives offset 2, and the request is 2 +
                // 8 + 9 = 19, which fills exactly 5 rows.
                int m = (faceAdapterItemCount + headers) % spanCount;
                int offset = m > 0 ? spanCount - m : 0;

                int pages = 2;
                int request = (offset + spanCount * pages) + faceAdapterItemCount;

                // A null id means no job was started; then nothing is observed and the next scroll
                // or list update can try again.
                faceFinderWorkId = FaceFinderService.start(getContext(), request);
                if (faceFinderWorkId != null) {
                    isFaceFinderRunning = true;
                    WorkManager.getInstance().getWorkInfoByIdLiveData(faceFinderWorkId)
                            .observe(this, info -> onFaceFinderWorkChanged(info));
                }

                // refresh the progress item
                recyclerView.post(() -> refreshFaceFinderProgress());
            }
        }
    }

    /**
     * Ignores non-terminal states. Clearing the id lets the next scroll start another batch; the
     * running flag itself is reset by the list observer.
     */
    private void onFaceFinderWorkChanged(WorkInfo info) {
        if (info == null || info.getState() == null || !info.getState().isFinished()) {
            return;
        }

        isFaceFinderFinished = FaceFinderService.FaceFinderWorker.isEnd(info);
        faceFinderWorkId = null;
    }

    /**
     * Runs later through recyclerView.post rather than inside the scroll callback that started the
     * job.
     */
    private void refreshFaceFinderProgress() {
        if (!Utils.isDead(this)) {
            faceFinderProgressAdapter.setLoading(isFaceFinderRunning);
        }
    }

    /**
     * The bucket name goes into the arguments that newInstance created and is read back in
     * onViewCreated to build the album loader.
     */
    public static PhotoChooserImageFragment newAlbumInstance(String bucketName) {
        PhotoChooserImageFragment fragment = newInstance(Type.Album);
        fragment.getArguments().putString("album_name", bucketName);
        return fragment;
    }

    public static PhotoChooserImageFragment newRecentInstance() {
        return newInstance(Type.Recent);
    }

    public static PhotoChooserImageFragment newFaceInstance() {
        return newInstance(Type.Face);
    }

    /**
     * Stores the Type as a parcelable under Type.EXTRA. onViewCreated throws if it is missing.
     */
    private static PhotoChooserImageFragment newInstance(Type type) {
        PhotoChooserImageFragment fragment = new PhotoChooserImageFragment();

        Bundle args = new Bundle();
        args.putParcelable(Type.EXTRA, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_image_grid, container, false);
    }

    /**
     * Needs the Type argument set by one of the factories and throws IllegalArgumentException
     * without it. Adapter order, listeners and loaders all depend on that type.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Activity activity = getActivity();
        final PhotoChooserPagerFragment pagerFragment = getPagerFragment();

        Bundle bundle = getArguments();
        type = bundle.getParcelable(Type.EXTRA);

        if (type == null) {
            throw new IllegalArgumentException("Invalid type!");
        }

        recyclerView = v.findViewById(R.id.recycler_view);
        emptyView = v.findViewById(R.id.empty_view);

        // Pads the empty view by one cell size, so its message sits one grid row down.
        int pad = getCellSize(emptyView);
        emptyView.setPadding(0, pad, 0, 0);
        ((TextView) emptyView.findViewById(R.id.empty_view_text)).setText(
                type == Type.Recent ? R.string.photo_chooser_recent_empty :
                        type == Type.Face ? R.string.photo_chooser_faces_empty : R.string.photo_chooser_album_empty);

        spanCount = getSpanCountForView(recyclerView);

        int divider = activity.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);

        layoutManager = new FullSpanGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(spanCount, divider, divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Cancels Glide loads for the three thumbnail holder types when they are recycled. Camera,
        // divider and progress holders are left untouched.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ImageView imageView;
                if (holder instanceof PhotoChooserImageAdapter.ImageHolder) {
                    imageView = ((PhotoChooserImageAdapter.ImageHolder) holder).thumbnail;
                } else if (holder instanceof PhotoChooserFaceAdapter.ImageHolder) {
                    imageView = ((PhotoChooserFaceAdapter.ImageHolder) holder).thumbnail;
                } else if (holder instanceof RecentCursorAdapter.RecentHolder) {
                    imageView = ((RecentCursorAdapter.RecentHolder) holder).imageView;
                } else {
                    return;
                }
                Glide.with(PhotoChooserImageFragment.this).clear(imageView);
            }
        });

        // Maps the flat adapter position to its group adapter and position in that group, then
        // hands the image to the pager according to the adapter's kind.
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isDead(PhotoChooserImageFragment.this) || adapter == null || type == null
                        || pagerFragment == null || Utils.isDead(pagerFragment)) {
                    return;
                }

                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder no longer has a bound adapter position, so the
                // click is dropped.
                if (position == RecyclerView.NO_POSITION) return;

                GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(position);

                // A tap on a non-cursor group or an invalid cursor row shows the could-not-open
                // error instead.
                if (positionInfo == null
                        || positionInfo.positionInGroup == -1
                        || !(positionInfo.adapter instanceof CursorRecyclerViewAdapter)
                        || !((CursorRecyclerViewAdapter) positionInfo.adapter).isItemValid(positionInfo.positionInGroup)
                ) {
                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                CursorRecyclerViewAdapter cursorAdapter = (CursorRecyclerViewAdapter) positionInfo.adapter;

                // Runs before the per-type dispatch, so it happens even if the URI below turns out
                // to be empty.
                pagerFragment.handleBackPress();

                int pos = positionInfo.positionInGroup;

                // Each holder cast assumes the adapter of that kind produced the tapped holder.
                if (cursorAdapter instanceof PhotoChooserImageAdapter) {
                    Uri uri = ((PhotoChooserImageAdapter) cursorAdapter).getUriAt(pos);
                    if (Utils.isEmpty(uri)) return;

                    pagerFragment.addGalleryImages(Collections.singletonList(uri),
                            ((PhotoChooserImageAdapter.ImageHolder) holder).thumbnail, pos);
                } else if (cursorAdapter instanceof PhotoChooserFaceAdapter) {
                    Uri uri = ((PhotoChooserFaceAdapter) cursorAdapter).getUriAt(pos);
                    if (Utils.isEmpty(uri)) return;

                    pagerFragment.addGalleryImages(Collections.singletonList(uri),
                            ((PhotoChooserFaceAdapter.ImageHolder) holder).thumbnail, pos);
                } else if (cursorAdapter instanceof PhotoChooserRecentAdapter) {
                    if (!cursorAdapter.isItemValid(pos)) {
                        Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                        return;
                    }
                    Cursor cursor = cursorAdapter.getCursorAt(pos);
                    if (cursor != null) {
                        ColumnIndex.RecentPublic columnIndex = ColumnIndex.RecentPublic.getInstance(cursor);

                        String id = cursor.getString(columnIndex.id);
                        String file = cursor.getString(columnIndex.file);
                        String uri = cursor.getString(columnIndex.uri);

                        // A width or height is used only when its column holds an integer. A NULL
                        // or other-typed value gives null, and a Size is built only when both
                        // dimensions are present.
                        Integer originalWidth = cursor.getType(columnIndex.originalWidth) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(columnIndex.originalWidth) : null;
                        Integer originalHeight = cursor.getType(columnIndex.originalHeight) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(columnIndex.originalHeight) : null;
                        Size originalSize = (originalWidth == null || originalHeight == null) ? null
                                : new Size(originalWidth, originalHeight);

                        Integer uploadWidth = cursor.getType(columnIndex.uploadWidth) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(columnIndex.uploadWidth) : null;
                        Integer uploadHeight = cursor.getType(columnIndex.uploadHeight) == Cursor.FIELD_TYPE_INTEGER
                                ? cursor.getInt(columnIndex.uploadHeight) : null;
                        Size uploadSize = (uploadWidth == null || uploadHeight == null) ? null
                                : new Size(uploadWidth, uploadHeight);

                        pagerFragment.loadRemoteImage(id, originalSize, file, uri, uploadSize, null,
                                ((RecentCursorAdapter.RecentHolder) holder).imageView, pos);
                    }
                }
            }
        };

        // Decides whether the secondary section of a Recent tab shows detected faces or all
        // gallery images, and whether face-finder progress appears.
        boolean isFaceEnable = pagerFragment != null && pagerFragment.hasFaceDetection();
        if (type == Type.Album) {
            this.albumName = bundle.getString("album_name");
            primaryAdapter = new PhotoChooserImageAdapter(activity, spanCount, clickListener);
        } else if (type == Type.Face) {
            primaryAdapter = new PhotoChooserFaceAdapter(activity, spanCount, clickListener);
        } else if (type == Type.Recent) {
            // The Recent adapter receives the saved state, which pairs with the selection saved in
            // onSaveInstanceState. Its listener forwards the start, count and end of a selection
            // to the pager.
            primaryAdapter = new PhotoChooserRecentAdapter(activity, savedInstanceState, clickListener, new MultiChoiceController.OnMultiChoiceListener() {

                @Override
                public void onSelectionStarted() {
                    if (Utils.isDead(PhotoChooserImageFragment.this)) return;
                    if (pagerFragment != null) {
                        pagerFragment.onChooserSelected(PhotoChooserImageFragment.this);
                    }
                }

                @Override
                public void onSelectionChanged(int selected) {
                    if (Utils.isDead(PhotoChooserImageFragment.this)) return;
                    if (pagerFragment != null) {
                        pagerFragment.updateSelectionCount(selected);
                    }
                }

                @Override
                public void onSelectionBlocked() {
                }

                @Override
                public void onSelectionEnded() {
                    if (Utils.isDead(PhotoChooserImageFragment.this)) return;
                    if (pagerFragment != null) {
                        pagerFragment.onChooserDeselected(PhotoChooserImageFragment.this);
                    }
                }
            });
            // Without a pager parent, isFaceEnable is false and the secondary section uses the
            // image adapter.
            secondaryAdapter = isFaceEnable ? new PhotoChooserFaceAdapter(activity, spanCount, clickListener)
                    : new PhotoChooserImageAdapter(activity, spanCount, clickListener);
        }

        // The add order here sets the flat positions that the full-span math depends on: camera,
        // primary, divider, secondary, progress.
        ArrayList<GroupAdapter> adapters = new ArrayList<>(2);

        // Without a pager parent the camera tile appears whenever the device has a camera. With a
        // pager parent its showCameraButton must also be true.
        hasCamera = (pagerFragment == null || pagerFragment.showCameraButton) && Utils.hasCamera(activity);
        if (hasCamera) {
            CameraItemAdapter cameraItemAdapter = new CameraItemAdapter(activity, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                    if (Utils.isDead(PhotoChooserImageFragment.this) || Utils.isDead(pagerFragment)) {
                        return;
                    }
                    pagerFragment.captureImage();
                }
            });
            adapters.add(cameraItemAdapter);
        }

        adapters.add(primaryAdapter);
        if (type == Type.Recent) {
            RecentGalleryDividerAdapter.Type dividerType = isFaceEnable
                    ? RecentGalleryDividerAdapter.Type.FACE : RecentGalleryDividerAdapter.Type.GALLERY;
            galleryDividerAdapter = new RecentGalleryDividerAdapter(activity, dividerType);
            adapters.add(galleryDividerAdapter);
            adapters.add(secondaryAdapter);

            if (isFaceEnable) {
                faceFinderProgressAdapter = new FaceFinderProgressAdapter(activity);
                adapters.add(faceFinderProgressAdapter);
            }
        } else if (type == Type.Face) {
            faceFinderProgressAdapter = new FaceFinderProgressAdapter(activity);
            adapters.add(faceFinderProgressAdapter);
        }

        adapter = new GroupRecyclerViewAdapter(adapters);
        adapter.setHasStableIds(true);
        adapter.notifyGroupsChanged();

        // Face-job state is observed, and scroll checks are added, only when a face section
        // exists.
        if (type == Type.Face || (type == Type.Recent && isFaceEnable)) {
            FaceFinderService.getWorkInfos()
                    .observe(PhotoChooserImageFragment.this, faceFinderObserver);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    runFaceFinderIfScrolledDown();
                }
            });
        }

        LoaderManager loaderManager = getLoaderManager();

        // An existing album loader built for a different bucket is destroyed first, because
        // initLoader would otherwise reuse the loader already registered under this id.
        if (type == Type.Album) {
            Loader l = loaderManager.getLoader(Type.Album.loaderId);
            if (l instanceof AlbumImagesCursorLoader
                    && !Utils.isEqual(((AlbumImagesCursorLoader) l).bucketName, albumName)) {
                loaderManager.destroyLoader(Type.Album.loaderId);
            }
        }
        loaderManager.initLoader(type.loaderId, null, this);
        // A Recent tab also starts one secondary loader, face or gallery, matching the secondary
        // adapter created above.
        if (type == Type.Recent) {
            loaderManager.initLoader((isFaceEnable ? Type.FaceRecent : Type.GalleryRecent).loaderId, null, this);
        }
    }

    /**
     * Prefers the activity's LoaderManager, so all tabs share one id space, which is why each Type
     * has its own id. Without an activity it falls back to the fragment's own manager.
     */
    @Override
    public LoaderManager getLoaderManager() {
        if (getActivity() != null) {
            return LoaderManager.getInstance(getActivity());
        }
        return super.getLoaderManager();
    }

    /**
     * Null when the parent is not a PhotoChooserPagerFragment. Callers check for null before use,
     * except where noted.
     */
    private PhotoChooserPagerFragment getPagerFragment() {
        return (getParentFragment() instanceof PhotoChooserPagerFragment) ? ((PhotoChooserPagerFragment) getParentFragment()) : null;
    }

    /**
     * When a Recent selection survives, for example after recreation, the parent is told again
     * that this chooser is selected and how many items are chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        PhotoChooserPagerFragment pagerFragment = getPagerFragment();
        if (pagerFragment != null) {
            int uris = getRecentCount();
            if (uris > 0) {
                pagerFragment.onChooserSelected(this);
                pagerFragment.updateSelectionCount(uris);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each tab destroys the loaders it started here, since the activity-scoped ids would
        // otherwise outlive this view.
        if (type != null) {
            Log.i(TAG, "onDestroyView (" + this + ")");
            getLoaderManager().destroyLoader(type.loaderId);
            if (type == Type.Recent) {
                getLoaderManager().destroyLoader(Type.GalleryRecent.loaderId);
                getLoaderManager().destroyLoader(Type.FaceRecent.loaderId);
            }
        }

        // Detaches the grouped adapter and then clears the adapters' cursors, so the rebuilt view
        // starts from fresh adapters and loaders.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.setAdapter(null);
        }

        if (primaryAdapter != null) {
            primaryAdapter.swapCursor(null, true);
        }

        if (secondaryAdapter != null) {
            secondaryAdapter.swapCursor(null, true);
        }
    }

    /**
     * GalleryRecent reuses the album loader with a null bucket name, and FaceRecent reuses the
     * face loader. Any other id returns null.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getContext();
        if (id == Type.Album.loaderId) {
            return new AlbumImagesCursorLoader(context, albumName);
        } else if (id == Type.Face.loaderId) {
            return new FaceImagesCursorLoader(context);
        } else if (id == Type.Recent.loaderId) {
            return new RecentCursorLoader(context);
        } else if (id == Type.GalleryRecent.loaderId) {
            return new AlbumImagesCursorLoader(context, null);
        } else if (id == Type.FaceRecent.loaderId) {
            return new FaceImagesCursorLoader(context);
        } else {
            return null;
        }
    }

    /**
     * Uses the same routing as onLoadFinished to pick the adapter whose cursor is being reset.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
        if (type == null) {
            return;
        }
        try {
            int id = loader.getId();
            CursorRecyclerViewAdapter adapter = ((id == Type.GalleryRecent.loaderId || id == Type.FaceRecent.loaderId)
                    && type.loaderId == Type.Recent.loaderId) ? secondaryAdapter : primaryAdapter;

            if (adapter != null) {
                adapter.swapCursor(null, true);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Divides the width plus one divider by the minimum cell width plus one divider, never going
     * below the configured minimum. For example, a width of 1080 with a 100 px cell and a 4 px
     * divider gives 1084 / 104 = 10 columns.
     */
    private static int calcSpanCount(Context context, int width) {
        Resources res = context.getResources();

        int minItemWidth = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_item_min_width);
        int divider = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        int minSpanCount = res.getInteger(R.integer.photo_chooser_span_count_min);

        // A zero or negative width, as getSpanCount passes, falls back to the display width.
        if (width <= 0) {
            width = res.getDisplayMetrics().widthPixels;
        }

        width += 0;

        return Math.max(minSpanCount, (width + divider) / (minItemWidth + divider));
    }

    public static int getSpanCount(Context context) {
        return calcSpanCount(context, -1);
    }

    /**
     * Uses the window's visible frame width. If that is 0, calcSpanCount falls back to the display
     * width.
     */
    public static int getSpanCountForView(View target) {
        Rect displayFrame = new Rect();
        target.getWindowVisibleDisplayFrame(displayFrame);
        return calcSpanCount(target.getContext(), displayFrame.width());
    }

    /**
     * Splits the width among the columns and removes one divider. With 1080 px, a 4 px divider and
     * 10 columns, that is 1084 / 10 - 4 = 104 px, using integer division.
     */
    public static int getCellSize(View target) {
        final int spanCount = getSpanCountForView(target);
        final Rect displayFrame = new Rect();
        target.getWindowVisibleDisplayFrame(displayFrame);
        int screenWidth = displayFrame.width() > 0 ? displayFrame.width()
                : target.getResources().getDisplayMetrics().widthPixels;
        int divider = target.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);

        return (screenWidth + divider) / spanCount - divider;
    }

    @Override
    public final boolean hasSelection() {
        return getRecentCount() > 0;
    }

    /**
     * Counts the selected Recent positions; any other tab always reports 0.
     */
    private int getRecentCount() {
        return (primaryAdapter instanceof RecentCursorAdapter)
                ? ((RecentCursorAdapter) primaryAdapter).multiChoiceController.selectedPositions.size()
                : 0;
    }

    @Override
    public final void onPageSelected() {
    }

    @Override
    public final void onPageDeselected() {
    }

    @Override
    public final void onChooserClosed() {
        // The cast holds because hasSelection is true only for a RecentCursorAdapter.
        if (hasSelection()) {
            ((RecentCursorAdapter) primaryAdapter).updateMultiChoice();
        }
    }

    /**
     * Smooth-scrolls to the current first visible item, and only when the layout has a visible
     * position.
     */
    @Override
    public final void onPermissionDenied() {
        if (recyclerView != null && layoutManager != null
                && layoutManager.findFirstVisibleItemPosition() != RecyclerView.NO_POSITION) {
            recyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Hides the selected recent items under tipTag. The local primaryAdapter shadows the field
     * with a cast that hasSelection guarantees.
     */
    @Override
    public final void onPhotoSelected(final String tipTag) {
        if (hasSelection()) {
            RecentCursorAdapter primaryAdapter = ((RecentCursorAdapter) this.primaryAdapter);
            if (primaryAdapter == null)
                return;
            final List<Integer> positions = primaryAdapter.multiChoiceController.selectedPositions;
            if (positions.size() > 0) {
                saveRecentInBackground(this, primaryAdapter, positions, tipTag);
            }
        }
    }

    /**
     * Sorts the given list in place, which here is the controller's own selection list, and then
     * walks it from the highest position down. Out-of-range positions and rows without a cursor
     * are skipped. Ids are read on the calling thread, and only the hide call runs on the new
     * thread.
     */
    public static void saveRecentInBackground(final ToolbarFragment fragment, RecentCursorAdapter primaryAdapter,
                                                final List<Integer> positions, final String tipTag) {
        int size = positions.size();
        Collections.sort(positions);

        final ArrayList<String> ids = new ArrayList<>(size);
        ListIterator<Integer> iterator = positions.listIterator(size);
        Integer position;
        while (iterator.hasPrevious()) {
            position = iterator.previous();
            if (position != null && position >= 0 && position < primaryAdapter.getItemCount()) {
                Cursor cursor = primaryAdapter.getCursorAt(position);
                if (cursor != null) {
                    ColumnIndex.RecentPublic columnIndex = ColumnIndex.RecentPublic.getInstance(cursor);
                    ids.add(cursor.getString(columnIndex.id));
                }
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks the fragment again on the worker thread, because it may have died before
                // the thread ran and its context is needed.
                if (Utils.isDead(fragment)) return;
                RecentImageSource.getInstance(fragment.getContext())
                        .hideRecents(tipTag, ids);
            }
        }).start();
    }

    /**
     * On a Recent tab this refreshes rows whose ids are still in loadedUris and removes each one
     * found. It then restarts the Recent loader if it is missing or stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (primaryAdapter instanceof RecentCursorAdapter) {
            if (primaryAdapter.getItemCount() > 0) {

                RecentCursorAdapter adapter = ((RecentCursorAdapter) primaryAdapter);

                int metToChangeTotal = adapter.loadedUris.size();
                int metToChange = metToChangeTotal;

                // Walks the cursor from the first row and stops once every pending id is found.
                // With 2 pending ids found at rows 3 and 7, the walk ends after row 7.
                if (metToChange > 0) {
                    Cursor cursor = adapter.cursor;
                    if (cursor != null && cursor.moveToFirst()) {
                        final ColumnIndex.RecentPublic columnIndex = ColumnIndex.RecentPublic.getInstance(cursor);
                        int pos = 0;
                        do {
                            String uri = cursor.getString(columnIndex.id);
                            if (adapter.loadedUris.remove(uri)) {
                                adapter.notifyItemChanged(pos);
                                --metToChange;
                            }
                            pos++;
                        } while (metToChange > 0 && cursor.moveToNext());
                    }
                }
            }

            LoaderManager loaderManager = getLoaderManager();
            Loader loader = loaderManager.getLoader(Type.Recent.loaderId);
            if (loader == null || !loader.isStarted()) {
                try {
                    loaderManager.restartLoader(Type.Recent.loaderId, null, this);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

        /**
         * Saves the Recent selection under MULTI_CHOICE_LIST_KEY; other tabs save nothing extra.
         */
        @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (primaryAdapter instanceof RecentCursorAdapter) {
            ((RecentCursorAdapter) primaryAdapter).multiChoiceController.saveState(outState, RecentCursorAdapter.MULTI_CHOICE_LIST_KEY);
        }
            }
        }
