/*
 * Runs when the wait dialog reports that the crop models are ready. It gathers each model's uri
 * pair and starts CacheAndUpload on all of them at stage UploadBg_1, using the enclosing task's
 * context and the fragment's upload progress. It then delivers the models as "web" images, using
 * the view, position, transition name and source tag that the task captured.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;

class PhotoChooserPagerFragment$8$1 implements WaitCacheNUploadDialogFragment.Callback {
    final PhotoChooserPagerFragment$8 task;

    PhotoChooserPagerFragment$8$1(PhotoChooserPagerFragment$8 task) {
        this.task = task;
    }

    @Override
    public final void onModelsReady(ArrayList<CropNRotateModel> models) {
        // When the fragment is finishing, nothing runs: no upload is started and no images are
        // delivered.
        if (!Utils.isFinishing(this.task.fragment)) {
            // The list is sized to the model count and holds one pair per model, in model order,
            // including pairs that already have a cache URI.
            ArrayList<ImageUriPair> pairs = new ArrayList(models.size());
            for (CropNRotateModel model : models) {
                pairs.add(model.uriPair);
            }
            CacheAndUpload.startAll(this.task.context, this.task.fragment.getUploadProgress(), pairs, false, AnalyticsInfo.create(this.task.fragment.mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(this.task.context, this.task.fragment.mTemplate)), AnalyticsEvent.ProcessingStage.UploadBg_1);
            // Delivery follows the startAll call at once and does not wait for those uploads to
            // finish.
            this.task.fragment.deliverImages(models, "web", this.task.imageView, this.task.position, this.task.transitionName, this.task.sourceTag, null);
        }
    }
}
