/*
 * Runnable that WebOnBackPressedListener.run posts to the main looper, so handleBack runs on the
 * UI thread instead of the waiting background thread.
 */
package com.norvenia.photolab.fragments;

class WebTabFragment$WebOnBackPressedListener$1 implements Runnable {
    final WebTabFragment.WebOnBackPressedListener listener;

    WebTabFragment$WebOnBackPressedListener$1(WebTabFragment.WebOnBackPressedListener webOnBackPressedListener) {
        listener = webOnBackPressedListener;
    }

    @Override
    public void run() {
        listener.handleBack();
    }
}
