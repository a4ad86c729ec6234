package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.controls.coordinatorlayout.VerticalScrollingBehavior;

/**
 * Adds nothing to VerticalScrollingBehavior; subclasses give the behaviour.
 */
public abstract class SimilarFragment$Behavior<V extends View> extends
            VerticalScrollingBehavior<V> {
    }
