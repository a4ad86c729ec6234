/*
 * Delayed task that clears the ripple's pressed state through its owning animation listener.
 */
package com.norvenia.photolab.fragments;

class SimilarFragment$4$1 implements Runnable {


        final SimilarFragment$4 listener;
        SimilarFragment$4$1(SimilarFragment$4 listener) {
            this.listener = listener;
        }


        @Override
        public void run() {
            this.listener.setRipplePressed(false);
        }

    }
