package com.norvenia.stickers.fragments;

import android.content.Context;
import android.net.Uri;

import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.Utils;

/**
 * Image loader bound to this fragment's context and collage view. Its callbacks are skipped once
 * the fragment is dead.
 */
public class AbsEditorFragment$AsyncImageLoader extends SimpleAsyncImageLoader {
    final AbsEditorFragment fragment;

    protected AbsEditorFragment$AsyncImageLoader(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Context getContext() {
        return this.fragment.getContext();
    }

    @Override
    public CollageView getCollageView() {
        return this.fragment.collageView;
    }

    @Override
    public void onLoadFailed(Uri uri, StickerDrawable stickerDrawable, Exception e) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.onStickerAdded(stickerDrawable);
        }
    }

    @Override
    public void onImageDisplayed(StickerDrawable stickerDrawable) {
        if (!Utils.isFragmentDead(this.fragment)) {
            this.fragment.onImagesLoaded();
        }
    }

    @Override
    public int getDisplayIndex() {
        return 200;
    }
}
