package com.norvenia.photolab.exceptions;

/**
 * Processing was started without an uploaded photo.
 */
public class NoPhotoUploadedException extends Exception {

}
