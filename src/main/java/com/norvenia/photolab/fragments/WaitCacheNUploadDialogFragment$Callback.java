package com.norvenia.photolab.fragments;

import com.norvenia.photolab.models.CropNRotateModel;

import java.util.ArrayList;

/**
 * Receives the models once they are ready. It is called on the main thread, just before the dialog
 * dismisses.
 */
public interface WaitCacheNUploadDialogFragment$Callback {
    void onModelsReady(ArrayList<CropNRotateModel> models);
}
