/*
 * Turns a list of picked image URIs into crop models in the background and hands them to the
 * fragment. buildCropModels records each non-empty URI as a hidden recent under sourceTag and
 * looks up a cached copy. A URI with no cached copy gets a pair with a null cache, and that pair
 * is also kept in unresolvedPairs. On the UI thread, onPostExecute starts caching those pairs and
 * clears the fragment's pending selection. It then delivers the models at once if every model has
 * a cache URI; otherwise it opens WaitCacheNUploadDialogFragment, whose callback delivers them
 * later.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PhotoChooserPagerFragment$8 extends AsyncTask<Void, Void, ArrayList<CropNRotateModel>> {
    final Context context;
    final PhotoChooserPagerFragment fragment;
    final ImageView imageView;
    final int position;
    final String sourceTag;
    final String transitionName;
    /**
     * This is a raw list that buildCropModels casts to List<Uri>, so every element must be a Uri.
     */
    final List uris;
    /**
     * This is assigned only after the guards in buildCropModels pass, and it is read in
     * onPostExecute, which AsyncTask runs after doInBackground.
     */
    private ArrayList<ImageUriPair> unresolvedPairs;

    PhotoChooserPagerFragment$8(PhotoChooserPagerFragment fragment, List uris, Context context, String sourceTag, ImageView imageView, int position, String transitionName) {
        this.fragment = fragment;
        this.uris = uris;
        this.context = context;
        this.sourceTag = sourceTag;
        this.imageView = imageView;
        this.position = position;
        this.transitionName = transitionName;
    }

    @Override
    protected ArrayList<CropNRotateModel> doInBackground(Void... params) {
        return buildCropModels();
    }

    private ArrayList<CropNRotateModel> buildCropModels() {
        // Returning null here makes onPostExecute do nothing at all, so the pending selection is
        // left as it is.
        if (Utils.isFinishing(this.fragment) || isCancelled() || Utils.isEmpty(this.uris)) {
            return null;
        }
        RecentImageSource recent = RecentImageSource.getInstance(this.context);
        ArrayList<CropNRotateModel> models = new ArrayList(this.uris.size());
        this.unresolvedPairs = new ArrayList(this.uris.size());
        for (Uri uri : (List<Uri>) this.uris) {
            // Empty URIs are skipped, so the list of models can be shorter than uris. If every URI
            // is empty, the list comes back empty rather than null.
            if (!Utils.isUriEmpty(uri)) {
                recent.addHiddenRecent(uri, this.sourceTag);
                SizedImageUri sizedRecentImageUri = recent.getRecentImage(uri);
                ImageUriPair uriPair;
                if (sizedRecentImageUri == null || Utils.isUriEmpty(sizedRecentImageUri.uri)) {
                    // no cached copy yet, it has to be cached first
                    uriPair = new ImageUriPair(uri, null, null);
                    // The same pair instance is held both by its model and by this list.
                    this.unresolvedPairs.add(uriPair);
                } else {
                    uriPair = new ImageUriPair(uri, sizedRecentImageUri.uri, null);
                }
                models.add(new CropNRotateModel(uriPair));
            }
        }
        return models;
    }

    @Override
    protected void onPostExecute(ArrayList<CropNRotateModel> models) {
        if (!Utils.isFinishing(this.fragment) && !isCancelled() && models != null) {
            if (!Utils.isEmpty(this.unresolvedPairs)) {
                // This first pass covers only the unresolved pairs, with the flag set to true and
                // stage Cache. The wait callback later starts all pairs again, with false and
                // UploadBg_1.
                CacheAndUpload.startAll(this.context, this.fragment.getUploadProgress(), this.unresolvedPairs, true, AnalyticsInfo.create(this.fragment.mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(this.context, this.fragment.mTemplate)), AnalyticsEvent.ProcessingStage.Cache);
            }
            // The pending selection is cleared whenever models is non-null, even if the list is
            // empty and nothing is delivered.
            this.fragment.setPendingSelection(null, null);
            this.fragment.mPendingSelectedIws = null;
            if (!Utils.isEmpty(models)) {
                boolean hasUnresolvedUris = false;
                Iterator it = models.iterator();
                while (it.hasNext()) {
                    // The loop stops at the first model whose cache is empty. For example, if
                    // there are three URIs and only the second lacks a cache, the scan breaks at
                    // the second and the dialog is shown.
                    if (Utils.isUriEmpty(((CropNRotateModel) it.next()).uriPair.cache)) {
                        hasUnresolvedUris = true;
                        break;
                    }
                }
                if (hasUnresolvedUris) {
                    // wait until all images are cached before going on
                    WaitCacheNUploadDialogFragment.newInstance(this.fragment.getActivity(), false, this.fragment.getUploadProgress(), (CropNRotateModel[]) models.toArray(new CropNRotateModel[models.size()]), new PhotoChooserPagerFragment$8$1(this));
                    return;
                } else {
                    this.fragment.deliverImages(models, "web", this.imageView, this.position, this.transitionName, this.sourceTag, null);
                }
            }
        }
    }
}
