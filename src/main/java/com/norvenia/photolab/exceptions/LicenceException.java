package com.norvenia.photolab.exceptions;

/**
 * The licence check refused this installation.
 */
public class LicenceException extends Exception {
}
