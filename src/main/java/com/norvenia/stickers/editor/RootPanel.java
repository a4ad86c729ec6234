/*
 * Abstract EditPanel subclass that declares no members of its own.
 */
package com.norvenia.stickers.editor;

public abstract class RootPanel extends EditPanel {
}
