package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * External storage is not mounted or not writable.
 */
public class ExternalStorageAbsent extends IOException {

}
