/*
 * A Glide view target that lets a request run against a view while discarding whatever resource it
 * loads.
 */
package com.norvenia.photolab.utils;

import android.view.View;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;


public class GetRequestTarget extends ViewTarget {
    public GetRequestTarget(View view) {
        super(view);
    }

    // The loaded resource is ignored.
    @Override
    public final void onResourceReady(Object obj, Transition transition) {
    }
}
