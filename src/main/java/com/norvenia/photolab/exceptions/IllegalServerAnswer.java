package com.norvenia.photolab.exceptions;

/**
 * The server answered with content that could not be used (missing or empty body). Not an
 * IOException: it is no connection problem.
 */
public class IllegalServerAnswer extends Exception {
}
