package com.norvenia.photolab.adapters.groups;

public interface TypedContentAdapter$OnBindedCallback {
    /**
     * Called on every bind of a TemplateModel, including rebinds of the same item.
     */
    void onBinded(String legacyId);
}
