/*
 * Tracks which recent images are loaded. A finished load adds the image key's string to the
 * adapter's loadedUris set unless Utils.skipLoadTracking says so for the context. A release
 * removes the key, and empty keys are ignored both ways.
 */
package com.norvenia.photolab.adapters.groups;

import android.net.Uri;

import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

class RecentCursorAdapter$1 implements GlideUtils.OnRecyclerItemImageLoadListener {
    final RecentCursorAdapter adapter;

    RecentCursorAdapter$1(RecentCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onImageLoaded(Uri key2) {
        if (Utils.skipLoadTracking(adapter.context) || Utils.isEmptyUri(key2)) {
            return;
        }
        String key = key2.toString();
        adapter.loadedUris.add(key);
    }

    @Override
    public final void onImageReleased(Uri key2) {
        if (Utils.isEmptyUri(key2)) {
            return;
        }
        String key = key2.toString();
        adapter.loadedUris.remove(key);
    }
}
