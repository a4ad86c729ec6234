/*
 * Declares one method, isValid, that implementing classes answer about themselves.
 */
package com.norvenia.photolab.adapters;

public interface Validable {
    boolean isValid();
}
