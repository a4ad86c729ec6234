package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * The picked file is not a readable image.
 */
public class InvalidImageException extends IOException {

}
