package com.norvenia.photolab.events;

import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TypedContent;

import java.util.List;

/**
 * Similar-search results for the session: the found contents, the searched photo's name and the
 * crops the search was made with.
 */
public class ProcessingSimilarResultEvent extends BaseEvent {

    public final List<TypedContent> contents;
    public final String tabName;
    public final CropNRotateModel[] cropNRotateModels;

    public ProcessingSimilarResultEvent(double sessionId, List<TypedContent> contents, String tabName, CropNRotateModel[] cropNRotateModels) {
        super(sessionId);
        this.contents = contents;
        this.tabName = tabName;
        this.cropNRotateModels = cropNRotateModels;
    }
}
