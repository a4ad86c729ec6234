package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * An image file or stream could not be opened or decoded.
 */
public class CouldNotOpenImageException extends IOException {

}
