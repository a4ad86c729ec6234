package com.norvenia.photolab.models.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention: the annotation is dropped at compile time and only the constant remains.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Settings$ProActionFor {
    String PRO_COMBO = "pro_combo";
}
