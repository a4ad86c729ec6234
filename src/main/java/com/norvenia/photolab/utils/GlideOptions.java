/*
 * Typed request options used by GlideRequests: apply and clone return the same object or copy
 * narrowed to GlideOptions, so chained calls keep this type.
 */
package com.norvenia.photolab.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions implements Cloneable {

    @NonNull
    @Override
    public final GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        // The cast holds because the superclass applies the options to this same object and
        // returns it.
        return (GlideOptions) super.apply(options);
    }

    @Override
    public final GlideOptions clone() {
        return (GlideOptions) super.clone();
    }
}
