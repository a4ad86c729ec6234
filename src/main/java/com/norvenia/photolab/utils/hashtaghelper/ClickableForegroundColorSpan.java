/*
 * A clickable span drawn in a fixed color. On a tap, it finds its own range in the TextView's text
 * and passes that text to the listener. A single leading '#' or '@' is dropped first. Taps are
 * ignored without a listener, without a TextView or without spanned text.
 */
package com.norvenia.photolab.utils.hashtaghelper;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Coloured, not underlined span that reports a tap with its text, without the leading '#' or '@'.
 */
public class ClickableForegroundColorSpan extends ClickableSpan {
    private final int color;
    private final OnSpanClickListener listener;

    public ClickableForegroundColorSpan(int color, OnSpanClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the color is set; super.updateDrawState is not called, so ClickableSpan's default
        // underline and link color are not applied.
        ds.setColor(color);
    }

    @Override
    public void onClick(View widget) {
        if (listener == null || !(widget instanceof TextView)) return;
        final CharSequence text = ((TextView) widget).getText();
        if (!(text instanceof Spanned)) return;
        final Spanned spanned = (Spanned) text;
        final int start = spanned.getSpanStart(this);
        final int end = spanned.getSpanEnd(this);
        // A span that is not attached to this text returns -1, and an empty range has nothing to
        // report.
        if (start < 0 || end <= start) return;
        CharSequence tag = spanned.subSequence(start, end);
        // Only the first character is checked: "#sunset" reports "sunset", and "##a" reports "#a".
        if (tag.length() > 0 && (tag.charAt(0) == '#' || tag.charAt(0) == '@')) {
            tag = tag.subSequence(1, tag.length());
        }
        listener.onSpanClick(tag.toString());
    }

    public interface OnSpanClickListener {
        void onSpanClick(String text);
    }
}
