package com.norvenia.photolab.fragments;

import android.net.Uri;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.fragments.AbsEditorFragment;

public class ResultFragment$ExtendedAsyncImageLoader extends AbsEditorFragment.AsyncImageLoader {
    final ResultFragment fragment3;

    public ResultFragment$ExtendedAsyncImageLoader(ResultFragment fragment) {
        super(fragment);
        this.fragment3 = fragment;
    }

    @Override
    public final Key getCacheKey(Uri uri) {
        // The key follows the tracking info, so new tracking info from updateImage gives a new key
        // for the same uri. Returns null when no tracking info is set.
        if (this.fragment3.trackingInfo == null)
            return null;
        return new ObjectKey(this.fragment3.trackingInfo);
    }
}
