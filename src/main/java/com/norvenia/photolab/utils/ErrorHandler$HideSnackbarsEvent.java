package com.norvenia.photolab.utils;

/**
 * Marker event with no fields, posted by hideSnackbars and handled by ErrorHandler$1.
 */
public class ErrorHandler$HideSnackbarsEvent {
}
