package com.norvenia.photolab.client;

/**
 * Gson writes constant names as they are, so renaming a constant changes the wire value.
 */
public enum CompositionAPI$Step$Type {template, text}
