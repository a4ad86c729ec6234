package com.norvenia.photolab.db;

/**
 * Empty marker type; the column lookups live in the ColumnIndex$ classes.
 */
public interface ColumnIndex {
}
