package com.norvenia.photolab.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source-only marker for tab type ints. It is not present at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Tab$TabType {
    }
