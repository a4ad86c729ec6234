/*
 * Album chooser shown as a drop-down popup under a container. It builds the list, popup and
 * listeners once in the constructor, fills the adapter from an AlbumCursorLoader through the
 * loader callbacks, and reports choices and visibility to a Callback. show and the popup's dismiss
 * listener bracket each visible period with true, then false.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.controls.recycler.LinearDividerDecoration;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.photolab.utils.Utils;

public class AlbumPicker implements LoaderManager.LoaderCallbacks<Cursor> {
    public final static String TAG = Utils.getTag(AlbumPicker.class);

    /**
     * These fields are also read directly by the listener classes.
     */
    public Context context;
    public PopupWindow popupWindow;
    public ExtendedRecyclerView recyclerView;
    public PhotoChooserAlbumAdapter adapter;
    public final AlbumPicker.Callback callback;
    /**
     * The anchor the popup drops below, and the parent used only for layout parameters when the
     * list is inflated.
     */
    public final ViewGroup container;

    public AlbumPicker(Context context, ViewGroup container, AlbumPicker.Callback callback) {
        super();

        this.context = context;
        this.container = container;
        this.callback = callback;

        final View list = LayoutInflater.from(this.context).inflate(R.layout.photo_chooser_album_list, this.container, false);

        recyclerView = ((ExtendedRecyclerView) list.findViewById(android.R.id.list));
        // Set on the pre-IME key dispatch, so the back key is seen before an input method can
        // consume it.
        recyclerView.setOnDispatchKeyEventPreImeListener(new AlbumPicker$1(this));

        final View btnRoot = list.findViewById(android.R.id.button1);
        // The close button is optional in the layout. Without it, the popup closes only by
        // selection or dismissal.
        if(btnRoot != null) {
            btnRoot.setOnClickListener(new AlbumPicker$2(this));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        final Drawable divider = ContextCompat.getDrawable(this.context, R.drawable.photo_chooser_album_list_divider);
        recyclerView.addItemDecoration(new LinearDividerDecoration(LinearLayoutManager.VERTICAL, divider));

        adapter = new PhotoChooserAlbumAdapter(this.context, new AlbumPicker$3(this));
        recyclerView.setAdapter(adapter);

        // Focusable with a background drawable, so back and touches outside close the popup and
        // fire the dismiss listener.
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.expandable_animation);

        popupWindow.setOnDismissListener(new AlbumPicker$4(this));
    }

    /**
     * Example: "Camera" is returned as is, while null, "" and "MAGIC_ALL_NAME" give the localized
     * all-albums label.
     */
    public static String getAlbumName(Context context, String bucket) {
        if (!TextUtils.isEmpty(bucket) && !"MAGIC_ALL_NAME".equals(bucket))
            return bucket;
        return context.getString(R.string.photo_chooser_all);
    }

    /**
     * Same rule without a Context, returning the fixed English "All".
     */
    public static String getAlbumName(String bucket) {
        if (!TextUtils.isEmpty(bucket) && !"MAGIC_ALL_NAME".equals(bucket))
            return bucket;
        return "All";
    }

    /**
     * Opens the album list below the container and tells the callback.
     */
    public final void show() {
        // The isShowing check keeps a second show from reporting true twice.
        if (popupWindow == null || popupWindow.isShowing()) return;
        popupWindow.showAsDropDown(container);
        callback.onPickerVisibilityChanged(true);
    }

    /**
     * Closes the album list; the dismiss listener tells the callback.
     */
    public final void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public final boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new AlbumCursorLoader(context);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ignores the result unless loader.getId() is 48001, the cursor is open and the adapter exists.
        if(loader == null || loader.getId() != 48001 || data == null
                || data.isClosed() || adapter == null)
            return;

        try {
            adapter.swapCursor(data, true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // A reset means the loader is about to close its cursor, so the adapter is given null and
        // stops reading it.
        if(loader == null || loader.getId() != 48001 || adapter == null)
            return;

        try{
            adapter.swapCursor(null, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public interface Callback {
        /**
         * bucket is null for the all-photos row; count comes from the row's cursor.
         */
        public void onAlbumSelected(String bucket, int count);

        /**
         * Sent for the row that isGooglePhotosRow flags, with no bucket or count.
         */
        public void onAllAlbumsSelected();

        public void onPickerVisibilityChanged(boolean visible);
    }
}
