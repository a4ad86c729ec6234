package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * list must hold Pair entries whose second value is a CropNRotateModel. It is trimmed in place, so
 * the caller's list changes too, and onPostExecute empties the slots of whatever entries remain.
 */
class PhotoMultiListFragment$RemoveUnavailableTask extends AsyncTask<Void, Void, Void> {
    final List list;
    final PhotoMultiListFragment fragment;

    PhotoMultiListFragment$RemoveUnavailableTask(PhotoMultiListFragment fragment, List list) {
        super();
        this.fragment = fragment;
        this.list = list;
    }

    // keeps in the list only models whose image is not available yet,
    // waiting up to 5 seconds for recently added ones
    @Override
    protected Void doInBackground(Void[] nulls) {
        if (Utils.isDead(fragment) || isCancelled() || Utils.isEmpty(list)) {
            return null;
        }

        RecentImageSource imageSource = RecentImageSource.getInstance(fragment.getContext());
        Iterator<Pair<?, CropNRotateModel>> iterator = list.iterator();
        long delay = 0L;
        while (iterator.hasNext()) {
            Pair<?, CropNRotateModel> item = iterator.next();
            CropNRotateModel rotateModel = item.second;
            SizedImageUri recentImage = imageSource.getRecentImage(rotateModel.uriPair.source.uri);
            // An entry stays in the list when no recent image is known for it, or when its uri is
            // not Uri.EMPTY and no file exists at its path.
            if (recentImage == null || (!Uri.EMPTY.equals(recentImage.uri) && !new File(recentImage.uri.getPath()).isFile())) {
                // For example, an image recorded 1200 ms ago needs a 3800 ms wait. The longest
                // such wait across all entries is used.
                long delta = System.currentTimeMillis() - imageSource.getRecentDate(rotateModel.uriPair.source.uri);
                if (delta < 5 * 1000L) {
                    delay = Math.max(5 * 1000L - delta, delay);
                }
            } else {
                iterator.remove();
            }
        }

        // No sleep when nothing remains. An interrupt during the sleep ends up in the catch.
        if (!Utils.isEmpty(list) && delay > 0L && delay <= 5 * 1000L) {
            try {
                Thread.sleep(delay);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (Utils.isDead(fragment) || isCancelled()) {
            return;
        }

        if (fragment.adapter != null && fragment.adapter.selectedCount > 0
                && list != null && list.size() > 0) {
            boolean anyRemoved = false;
            for (Pair<?, CropNRotateModel> pair : (List<Pair<?, CropNRotateModel>>) list) {
                boolean removed;
                // Repeats until the model is gone, so every slot holding the same model is
                // emptied, and selectedCount drops once per slot.
                do {
                    PhotoChooserMultiSelectAdapter adapter = fragment.adapter;
                    int index = adapter.items.indexOf(pair.second);
                    removed = index != -1;
                    if (removed) {
                        adapter.items.set(index, null);
                        adapter.selectedCount--;
                    }
                    anyRemoved |= removed;
                } while (removed);
            }
            if (anyRemoved) {
                fragment.adapter.notifyDataSetChanged();
                if (fragment.adapter.selectedCount <= 0) {
                    fragment.updateParentPager();
                }
                fragment.refreshParentPager();
            }
        }
    }
}
