/*
 * Posted to the collage view from onViewCreated, it installs the fragment's sticker listener when
 * that queued message runs rather than during view setup.
 */
package com.norvenia.stickers.fragments;

class AbsEditorFragment$5 implements Runnable {
    final AbsEditorFragment fragment;

    AbsEditorFragment$5(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.collageView.setOnStickerStateChangeListener(this.fragment.stickerStateListener);
    }
}
