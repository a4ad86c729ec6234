/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package com.norvenia.stickers.utils;

public interface CanScrollVerticallyDelegate {
}
