package com.norvenia.photolab.adapters.groups;

import android.view.View;

import androidx.annotation.NonNull;

import com.norvenia.photolab.adapters.MultiChoiceController$MultiChoiceViewHolder;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.models.TypedContent;

/**
 * Base holder. Each subclass casts the item in bind without checking, so callers must pair item
 * types with holder types.
 */
public abstract class TypedContentAdapter$ItemHolder extends MultiChoiceController$MultiChoiceViewHolder {
    final TypedContentAdapter adapter;

    public TypedContentAdapter$ItemHolder(TypedContentAdapter adapter, @NonNull View view) {
        // The root view is the selection view too. StatedView is passed only when the root is one,
        // else null.
        super(view, view, view instanceof StatedView ? (StatedView)view : null);
        this.adapter = adapter;
    }

    public abstract void bind(@NonNull TypedContent item, int position);

    @Override
    public boolean onLongClick(View view) {
        // Long presses are never consumed here.
        return false;
    }

    // Holder without multi-choice selection views
    public TypedContentAdapter$ItemHolder(TypedContentAdapter adapter, View view, byte marker) {
        super(view, null, null);
        this.adapter = adapter;
    }
}
