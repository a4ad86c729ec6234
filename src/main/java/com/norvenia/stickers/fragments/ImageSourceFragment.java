/*
 * Shows a grid of images from an ImageSource picked by the "image_src_idx" argument, loads its
 * rows through a cursor loader and binds each row with Glide. A touch listener records the
 * position under the finger on ACTION_DOWN, and the click listener acts only when the clicked
 * view's tag equals that position, passing the choice to a hosting activity that implements
 * ImageSelector. After a toggle, when the source's handleSelection returns true, a change is
 * posted on innerImageSelectedUri, and each fragment instance whose observer is registered
 * refreshes its adapter. The column count comes from the screen side length divided by a cell
 * width in dp that depends on the device class and source type.
 */
package com.norvenia.stickers.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.R;
import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.data.RecentStickerImpl;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.data.StickerImpl;
import com.norvenia.stickers.loaders.ImagesCursorLoader;
import com.norvenia.stickers.loaders.StickerCollectionCursorLoader;
import com.norvenia.stickers.models.CursorRecyclerViewAdapter;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.utils.CanScrollVerticallyDelegate;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

public class ImageSourceFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used only as a notification channel: notifyImageSourceChanged posts to it and the observer
     * registered in onCreate listens on it.
     */
    public static final Uri innerImageSelectedUri = Utils.getContentUri("inner_image_selected");

    RecyclerView recyclerView;
    ImageSourceFragment.ImageAdapter adapter;
    ImageSource imageSource;
    /**
     * Holds the saved state when present, otherwise the arguments; it is overlaid on the arguments
     * for the loader and written back in onSaveInstanceState.
     */
    Bundle extras;
    /**
     * Adapter position of the child under the last ACTION_DOWN, compared with the clicked view's
     * tag; -1 before any touch.
     */
    int touchedPosition = -1;
    /**
     * Only attached in onCreateView, so it must be set before the view is created to reach the
     * list.
     */
    RecyclerView.OnScrollListener scrollListener;
    private View emptyView;
    private ContentObserver contentObserver;

    public static void notifyImageSourceChanged(ContentResolver resolver) {
        resolver.notifyChange(innerImageSelectedUri, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler on the main looper makes onChange, and so notifyDataSetChanged, run on the
        // UI thread.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // notifyForDescendants is false, so only changes posted on exactly this URI reach the
        // observer; it stays registered until onDetach.
        getActivity().getContentResolver().registerContentObserver(innerImageSelectedUri, false, contentObserver);
    }

    @Override
    public void onDetach() {
        // Null when onCreate never ran, so there is nothing to unregister.
        if (contentObserver != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.getContentResolver().unregisterContentObserver(contentObserver);
            }
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.stckr_fragment_image_source, container, false);
        final Bundle args = getArguments();

        // Saved state wins over the arguments, so a recreated fragment reloads with the values it
        // last saved.
        extras = savedInstanceState != null ? savedInstanceState : (args != null ? args : null);

        FragmentActivity activity = getActivity();
        Application application = activity.getApplication();
        // The application supplies the sources when it implements ImageSourceProvider, otherwise
        // the static default provider does; the arguments must be present because the index is
        // read from them directly.
        imageSource = (application instanceof ImageSource.ImageSourceProvider ?
                ((ImageSource.ImageSourceProvider) application) : ImageSource.provider)
                .get(args.getInt("image_src_idx"));

        final ImageSource imageSource = this.imageSource;
        adapter = new ImageAdapter(this, activity, imageSource);

        emptyView = ret.findViewById(R.id.empty_root);
        recyclerView = ret.findViewById(android.R.id.list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Resources res = activity.getResources();
        final boolean isTablet = res.getBoolean(R.bool.stckr_is_tablet);
        // Sticker and recent-sticker sources get a narrower tablet cell and lose the drawer width
        // from the usable side.
        final boolean hasExpiration = imageSource instanceof StickerImpl || imageSource instanceof RecentStickerImpl;
        final float dp = isTablet ? (hasExpiration ? 120f : 136f) : 88f;
        // Landscape uses the longer display side as the grid width, portrait the shorter one.
        int sideLength = res.getBoolean(R.bool.landscape) ? DisplayDimension.longerSide : DisplayDimension.shorterSide;

        // subtract drawer width
        if (hasExpiration) {
            sideLength -= res.getDimensionPixelOffset(
                    isTablet ? R.dimen.stckr_two_pane_drawer_width_open
                            : R.dimen.stckr_two_pane_drawer_width_mini);
        }

        // Example: a phone cell of 88dp at density 2.625 gives 231px; a 1080px shorter side then
        // yields floor(1080 / 231) = 4 columns.
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        final int columns = (int) Math.floor(sideLength / px);
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, columns);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // Records which child is under the finger on each press; returning false never takes the
        // gesture away from the list or its children.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if (e != null && e.getAction() == MotionEvent.ACTION_DOWN) {
                    final View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    touchedPosition = recyclerView.getChildAdapterPosition(view);
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        if (scrollListener != null)
            recyclerView.addOnScrollListener(scrollListener);

        // initLoader reuses a loader that already exists, so a recreated view gets the loaded
        // cursor back instead of querying again.
        loadCursor(true);

        return ret;
    }

    /**
     * The arguments are copied first and extras laid over them, so on a shared key the saved value
     * wins; init keeps an existing loader with id 1008, while restart drops it and queries again
     * with the new bundle.
     */
    final void loadCursor(boolean init) {
        final Bundle bundle = new Bundle(getArguments());
        bundle.putAll(extras);
        if (init)
            getLoaderManager().initLoader(1008, bundle, this);
        else
            getLoaderManager().restartLoader(1008, bundle, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written back so the next onCreateView reads the same values from savedInstanceState.
        if (extras != null)
            outState.putAll(extras);
    }

    private CanScrollVerticallyDelegate scrollDelegate = new CanScrollVerticallyDelegate() {

    };

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;

        /**
         * Every item view shares the fragment's click listener; what a click does is decided by
         * the tag the adapter set at bind time.
         */
        public ViewHolder(final ImageSourceFragment fragment, View v) {
            super(v);
            icon = v.findViewById(android.R.id.icon);
            v.setOnClickListener(fragment.itemClickListener);
        }
    }

    /**
     * A tag of IMAGE_CAPTURE_ACTION marks the camera cell, an Integer marks a bound row, and -1
     * marks a view that is not clickable yet.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (ignoreClicks || Utils.isFragmentDead(ImageSourceFragment.this))
                return;

            Activity activity = getActivity();
            if (!(activity instanceof ImageSelector)) {
                return;
            }

            final ImageSelector imageSelector = (ImageSelector) activity;
            if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(v.getTag())) {
                // The camera is only started when the selector reports that the sticker limit is
                // not reached.
                if (!imageSelector.maxImageStickers()) {
                    imageSelector.onCaptureImage();
                }
                return;
            }

            if (imageSelector != null && v.getTag() instanceof Integer) {
                int position = (Integer) v.getTag();
                // The bound position must match the row under the finger at ACTION_DOWN; a view
                // still tagged -1, for example while its image is loading, is ignored.
                if (position != -1 && touchedPosition == position) {
                    final Cursor cursor = (Cursor) adapter.getItem(position);
                    final Uri uri = imageSource.getUri(cursor);
                    // The collection loads, buys or installs the group of the tapped sticker.
                    if (activity instanceof SticksCollection && imageSource instanceof StickerImpl) {
                        ((SticksCollection) activity).stickersGroup = StickerCollectionSource.parseGroups(
                                new StickerCollectionSource(activity).queryCollection(cursor.getString(2))).get(1);
                    }
                    // The selection is toggled before handleSelection runs, so the source receives
                    // the new selected state; redrawing updates the selection frames at once.
                    imageSelector.toggleImageUri(uri);
                    adapter.notifyDataSetChanged();
                    if (imageSource.handleSelection(getContext(), uri, imageSelector.isSelectedImage(uri))) {
                        // This fragment's own observer also receives the change and redraws again.
                        notifyImageSourceChanged(activity.getContentResolver());
                    }
                }
            }
        }
    };

    Runnable selectionChangedRunnable = new Runnable() {
        @Override
        public void run() {
            // Needs the view to exist, since recyclerView is only set in onCreateView.
            recyclerView.scrollToPosition(0);
        }
    };

    /**
     * Binds cursor rows to grid cells; the context is the activity, and mContext from the base
     * class is cast to ImageSelector for selection state.
     */
    static class ImageAdapter extends CursorRecyclerViewAdapter {
        private final LayoutInflater inflater;
        private final ImageSource source;
        /**
         * Used as both width and height of the Glide override, so generic thumbnails are decoded
         * as squares.
         */
        private int thumbnailHeight;
        final ImageSourceFragment fragment;

        ImageAdapter(ImageSourceFragment fragment, Context context, ImageSource source) {
            this(fragment, context, null, source);
        }

        private ImageAdapter(ImageSourceFragment fragment, Context context, Cursor c, ImageSource source) {
            super(context, c);
            this.fragment = fragment;
            inflater = LayoutInflater.from(context);
            thumbnailHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.stckr_thumbnail_height);
            this.source = source;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor shot) {
            View v = viewHolder.itemView;
            final int position = shot.getPosition();
            // Reset first so a recycled view stays unclickable until this bind marks it; pattern
            // and colour cells never get a position tag, and generic images get one only once
            // loaded.
            v.setTag(-1);
            final ImageView imageView = ((ViewHolder) viewHolder).icon;

            // Without an image view or an ImageSelector context the cell is left blank and
            // unclickable.
            if (imageView == null || !(mContext instanceof ImageSelector)) return;

            v.setBackgroundResource(0);

            final Uri uri = source.getUri(shot);
            final RequestManager glide = Glide.with(fragment);
            // Cancels any request still bound to a recycled view so an earlier image cannot land
            // in this cell.
            glide.clear(imageView); //cancel

            // The capture entry is shown as a centred camera icon, never as selected, and tagged
            // so the click listener starts a capture.
            if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(uri)) {
                updateFrameSelection(v, false);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.stckr_ic_camera);
                v.setTag(ImageSelector.IMAGE_CAPTURE_ACTION);
                return;
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final boolean isSelectedImage = ((ImageSelector) mContext).isSelectedImage(uri);
            updateFrameSelection(v, isSelectedImage);

            // Patterns and colours are drawn locally as tile drawables instead of through Glide; a
            // failure is only logged.
            if (UriHelper.isPatternUri(uri) || UriHelper.isColorUri(uri)) {
                try {
                    Drawable drawable = TileDrawable.createLayoutDrawable(inflater.getContext(), uri, Layout.FACEBOOK);
                    imageView.setImageDrawable(drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (UriHelper.isStickerUri(uri)) {
                // Stickers become clickable as soon as the preview request starts, without waiting
                // for it to finish.
                try {
                    final Uri previewUri = UriHelper.getPreviewUri(mContext, uri);
                    glide.load(previewUri).into(imageView);
                    v.setTag(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A row without a URI just clears the image view.
                if (uri == null) {
                    imageView.setImageBitmap(null);
                } else {
                    glide.load(uri)
                            .override(thumbnailHeight, thumbnailHeight)
                            .error(R.drawable.stckr_ic_image_corrupted)
                            .centerCrop()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning true tells Glide the failure is handled, so
                                    // nothing is drawn into a dead fragment; otherwise the error
                                    // icon is shown, centred instead of cropped.
                                    if (Utils.isFragmentDead(fragment)) return true;
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (Utils.isFragmentDead(fragment)) return true;
                                    // Only a successful load makes the cell clickable.
                                    v.setTag(position);
                                    return false;
                                }
                            })
                            .into(imageView);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(fragment, inflater.inflate(R.layout.stckr_grid_photo_item, parent, false));
        }

        /**
         * The selection frame is a foreground drawable, so only item roots that are a FrameLayout
         * show it.
         */
        private static void updateFrameSelection(View view, boolean isSelected) {
            if (view != null && view instanceof FrameLayout) {
                ((FrameLayout) view).setForeground(view.getResources().getDrawable(isSelected ?
                        R.drawable.stckr_frame_photo_checked_selector : R.drawable.stckr_frame_photo_selector));
            }
        }
    }

    /**
     * Collections read their group by the name stored under groupNameKey in the merged bundle;
     * every other source gets an ImagesCursorLoader built from that bundle.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The collection's groups are queried through its own loader, which keeps their loaded state.
        if (imageSource.isCollection()) {
            return new StickerCollectionCursorLoader(getContext(), new StickerCollectionSource(getContext()),
                    args.getString(StickerImpl.groupNameKey));
        }
        return new ImagesCursorLoader(getContext(), this.imageSource, args);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;
        try {
            if (emptyView != null) {
                // A null, closed or empty cursor counts as no items; the source supplies the empty
                // text and icon.
                final boolean noItems = cursor == null || cursor.isClosed() || cursor.getCount() == 0;
                emptyView.setVisibility(noItems ? View.VISIBLE : View.GONE);
                if (noItems) {
                    ((TextView) emptyView.findViewById(android.R.id.text1)).setText(imageSource.getEmptyTextId());
                    ((ImageView) emptyView.findViewById(android.R.id.icon)).setImageResource(imageSource.getIconRes());
                }
            }

            if (adapter != null) {
                // Errors while swapping are caught and logged so a bad cursor cannot crash the
                // screen.
                adapter.swapCursor(cursor);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Detaching the cursor stops the adapter from reading data the loader is about to
            // release.
            if (loader != null && (loader.getId() == 1008 || adapter != null)) {
                adapter.swapCursor(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
