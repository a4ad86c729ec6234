package com.norvenia.photolab.exceptions;

import android.content.ActivityNotFoundException;

/**
 * No app can take a photo.
 */
public class CameraAppNotFoundException extends ActivityNotFoundException {

}
