/*
 * Supplies the photo chooser's pager pages. Page 0 is the album page and page 1 the faces page;
 * recent sits at the recent index and any other page at 2 or 3 is the web page. Pages are
 * recreated one at a time: getItemPosition returns POSITION_NONE for a page only while its flag is
 * set, and setAlbum and updateWebTab set that flag only around notifyDataSetChanged.
 * activeFragments mirrors instantiateItem and destroyItem, which lets updateWebTab change a live
 * web page in place instead of recreating it.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebFragment;
import com.norvenia.photolab.loaders.ImageSearchLoader;
import com.norvenia.photolab.loaders.RecentCursorLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class PhotoChooserPageAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = Utils.getShortTag(PhotoChooserPageAdapter.class);

    private final Context context;
    public final boolean hasFaceTab;
    /**
     * Album shown on page 0, read from the "album_name" entry of the saved bundle when one is
     * given.
     */
    public String albumName;
    public String webTab;
    /**
     * isAlbumStale is set only for the duration of notifyDataSetChanged in setAlbum; isRecentStale
     * is only read here.
     */
    public boolean isAlbumStale;
    public boolean isRecentStale;
    /**
     * While set, the recent page is given zero width.
     */
    public boolean hasPendingReload;
    public OnInstantiateListener instantiateListener;
    /**
     * Set by the pager fragment while it refreshes the pages after the recent tab was hidden or
     * shown.
     */
    public boolean updatingTabs;

    /**
     * True only during the notifyDataSetChanged call in updateWebTab, so that only the web page is
     * dropped.
     */
    private boolean isReloading;

    /**
     * Keyed by page position; filled by instantiateItem and cleared by destroyItem.
     */
    public final SparseArray<Fragment> activeFragments = new SparseArray<>();

    public PhotoChooserPageAdapter(Context context, FragmentManager fragmentManager,
                                   boolean hasFaceTab, @Nullable Bundle albumReloadSavedState,
                                   String equippedTab) {
        super(fragmentManager);
        this.context = context;
        this.hasFaceTab = hasFaceTab;
        this.albumName = albumReloadSavedState != null ? albumReloadSavedState.getString("album_name") : null;
        this.webTab = equippedTab;
    }

    public static int getWebTabIndex() {
        return 2;
    }

    public static int getRecentTabIndex(boolean hasFaceTab) {
        // With the face tab, recent is page 3; without it, recent is page 2.
        return hasFaceTab ? 3 : 2;
    }

    /**
     * Returns false and changes nothing when the tab is unchanged; otherwise it stores the tab and
     * returns true.
     */
    public final boolean updateWebTab(String newTab) {
        if (Utils.isStringEqual(newTab, webTab)) return false;
        webTab = newTab;

        // instantiateItem stores only non-negative keys, so without the face tab this lookup
        // yields null and the pager takes the recreate path.
        Fragment fragment = getActiveFragment(hasFaceTab ? 2 : -2);
        if (!(fragment instanceof PhotoChooserWebFragment) || Utils.isFragmentDead(fragment)) {
            // recreate
            isReloading = true;
            // getItemPosition drops just the web page, so getItem builds it again with the new
            // webTab.
            notifyDataSetChanged();
            isReloading = false;
        } else {
            PhotoChooserWebFragment webFragment = (PhotoChooserWebFragment) fragment;
            // A live web fragment on a different tab is updated in place: its content is reset,
            // the tab is stored, the tags loader is destroyed and the remaining loaders are
            // pointed at the new tab.
            if (!Utils.isStringEqual(newTab, webFragment.mTab)) {
                webFragment.resetContent();
                webFragment.tabChanged = true;
                webFragment.mTab = newTab;
                LoaderManager loaderManager = webFragment.getLoaderManager();
                loaderManager.destroyLoader(PhotoChooserWebFragment.TAGS_LOADER_ID);
                if (!Utils.isFragmentDead(webFragment)) {
                    webFragment.prepareReload();
                    Loader<?> searchLoader = loaderManager.getLoader(PhotoChooserWebFragment.WEB_LOADER_ID);
                    if (searchLoader instanceof ImageSearchLoader) {
                        ImageSearchLoader imageSearchLoader = (ImageSearchLoader) searchLoader;
                        String tab = webFragment.mTab;
                        // The existing search loader gets the new query only when it differs from
                        // the current one.
                        if (!Utils.isStringEqual(tab, imageSearchLoader.query)) {
                            imageSearchLoader.query = tab;
                        }
                    }
                    // Only when the loader with id 93674 is a RecentCursorLoader is the analytics
                    // event sent and that loader reloaded with the new tab.
                    Loader<?> recentLoader = loaderManager.getLoader(93674);
                    if (recentLoader instanceof RecentCursorLoader) {
                        AnalyticsEvent.webTabChanged(webFragment.getContext(), webFragment.mTab);
                        RecentCursorLoader recentCursorLoader = (RecentCursorLoader) recentLoader;
                        recentCursorLoader.query = webFragment.mTab;
                        recentCursorLoader.reload();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public final int getCount() {
        return hasFaceTab ? 4 : 3;
    }

    @Override
    public final int getItemPosition(Object object) {
        if (object instanceof PhotoChooserWebFragment) {
            return isReloading ? POSITION_NONE : POSITION_UNCHANGED;
        }
        if (object instanceof PhotoChooserImageFragment) {
            // The type comes from the fragment's field, falling back to the parcelable in its
            // arguments when the field is null.
            final PhotoChooserImageFragment.Type type = (((PhotoChooserImageFragment) object).type != null)
                    ? ((PhotoChooserImageFragment) object).type
                    : ((PhotoChooserImageFragment.Type) ((PhotoChooserImageFragment) object).getArguments().getParcelable(PhotoChooserImageFragment.Type.EXTRA));
            if (type != null) {
                switch (type) {
                    case Album:
                        return isAlbumStale ? POSITION_NONE : POSITION_UNCHANGED;
                    case Face:
                        return POSITION_UNCHANGED;
                    case Recent:
                        return isRecentStale ? POSITION_NONE : POSITION_UNCHANGED;
                    default:
                        // Unknown types, and any object matched by no branch, get POSITION_NONE
                        // and are recreated on every notify.
                        return POSITION_NONE;
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PhotoChooserImageFragment.newAlbumInstance(albumName);
            case 1:
                return PhotoChooserImageFragment.newFaceInstance();
            case 2:
            case 3:
                // With the face tab, page 2 is web and page 3 is recent; without it, page 2 is
                // recent.
                if (position == (hasFaceTab ? 3 : 2)) {
                    return PhotoChooserImageFragment.newRecentInstance();
                } else {
                    return PhotoChooserWebFragment.newInstance(webTab);
                }
        }
        return null;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return AlbumPicker.getAlbumName(context, albumName);
            case 1:
                return context.getString(R.string.photo_chooser_faces);
            case 2:
            case 3:
                if (position == (hasFaceTab ? 3 : 2)) {
                    return context.getString(R.string.photo_chooser_recent);
                } else {
                    return Settings.getIwsTitle(context, webTab);
                }
        }
        return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Every instantiation is recorded by position and reported to the listener, whether super
        // returned an existing fragment or a new one.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        activeFragments.put(position, fragment);
        if (instantiateListener != null) {
            instantiateListener.onInstantiate(fragment, position);
        }
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the base class destroys the page, so getActiveFragment stops
        // returning it.
        activeFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public final float getPageWidth(int position) {
        // While a reload is pending, the recent page gets width 0 and takes no space.
        return position == (hasFaceTab ? 3 : 2) && hasPendingReload ? 0f : super.getPageWidth(position);
    }

    /**
     * Shows another album on the album page, null for all photos. The page is created again for
     * it; the same album does nothing.
     */
    public final void setAlbum(String album) {
        if (Utils.isStringEqual(album, albumName)) return;
        albumName = album;
        // Same bracket as updateWebTab: the flag is true only while notifyDataSetChanged runs, so
        // only the album page is recreated.
        isAlbumStale = true;
        notifyDataSetChanged();
        isAlbumStale = false;
    }

    public final Fragment getActiveFragment(int position) {
        // Null when no page is currently instantiated at that position.
        return activeFragments.get(position);
    }

    public interface OnInstantiateListener {

        void onInstantiate(Fragment fragment, int position);
    }
}
