/*
 * Colours hashtags, an '@' mention of the current user and an optional leading head region inside
 * one TextView, and makes them clickable when an OnClickListener is given. handle() binds the
 * view, switches its text to a spannable buffer and installs a TextWatcher. On each change, that
 * watcher strips CharacterStyle spans and reruns highlight(), which adds spans through the apply
 * methods. The static findHashTagEnd and extractHashTags share the same tag rules for plain text.
 */
package com.norvenia.photolab.utils.hashtaghelper;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvenia.photolab.client.CompositionAPI.User;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class HashTagHelper {
    public static final String TAG = Utils.getTag(HashTagHelper.class);

    /**
     * Characters that, with whitespace, end a hashtag; '#' is among them, so "#a#b" yields two
     * tags, while letters, digits and '_' continue one.
     */
    private static final List<Character> SPECIAL_CHARS = new ArrayList<Character>();

    static {
        String regex = "!\"#$%&'()*+,\\-./:;<=>?@[]^{|}~";
        final char[] charArray = regex.toCharArray();
        for (final char c : charArray) {
            SPECIAL_CHARS.add(c);
        }
    }

    private int hashTagColor = 0xFF05B0FF, userColor = 0xFF05B0FF;
    OnClickListener listener = null;
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            if (s.length() <= 0) return;

            // The cast relies on handle() having given the view a spannable or editable buffer.
            Spannable text = (Spannable) textView.getText();
            // Every CharacterStyle span is removed, including any this helper did not add, so each
            // change rebuilds highlighting instead of stacking spans.
            final CharacterStyle[] styles = text.getSpans(0, s.length(), CharacterStyle.class);
            for (final CharacterStyle style : styles) {
                text.removeSpan(style);
            }
            highlight(s);

        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };
    TextView textView;
    /**
     * Length of the leading head region styled by applyHeadSpan; highlight() uses it only when 0 <
     * scanStart < text length and scans for tags after it.
     */
    public int scanStart;
    private final ClickableForegroundColorSpan.OnSpanClickListener hashTagClickListener = new ClickableForegroundColorSpan.OnSpanClickListener() {
        @Override
        public void onSpanClick(final String hashTag) {
            if (listener != null) {
                listener.onHashTagClick(HashTagHelper.this, hashTag);
            }
        }
    };
    User user;
    private String userShortName;
    public User owner;
    /**
     * Ignores the span's string and reports the user last given to setUser; nothing happens when
     * that user or the listener is null.
     */
    private ClickableForegroundColorSpan.OnSpanClickListener userClickListener = new ClickableForegroundColorSpan.OnSpanClickListener() {
        @Override
        public void onSpanClick(String hashTag) {
            if (listener != null && user != null) {
                listener.onUserClick(user);
            }
        }
    };
    ClickableForegroundColorSpan.OnSpanClickListener ownerClickListener = new ClickableForegroundColorSpan.OnSpanClickListener() {
        @Override
        public void onSpanClick(String hashTag) {
            if (listener != null && owner != null) {
                listener.onUserClick(owner);
            }
        }
    };

    public String hashTag;

    public static final class Creator {
        public static HashTagHelper create(final OnClickListener onClickListener) {
            return new HashTagHelper(onClickListener);
        }
    }

    /**
     * In "#sun-set" the '-' is a separator, so the tag stops at "sun".
     */
    public static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || SPECIAL_CHARS.contains(c);
    }

    HashTagHelper(final OnClickListener onClickListener) {
        this(0xFF05B0FF, 0xFF05B0FF, onClickListener);
    }

    private HashTagHelper(final int hashTagColor, final int userColor, final OnClickListener onClickListener) {
        this.listener = onClickListener;
    }

    public void setUser(User user) {
        this.user = user;
        // A null user clears the cached short name, which turns off '@' matching in highlight().
        userShortName = user != null ? user.getShortPrintName() : null;
    }

    public void handle(final TextView textView) {
        // Each helper serves one TextView; a second call throws, since textWatcher and the spans
        // work on the stored view.
        if (this.textView != null) {
            throw new RuntimeException("TextView is not null. You need to create a unique HashTagHelper for every TextView");
        }
        final boolean editText = textView instanceof EditText;
        this.textView = textView;

        this.textView.addTextChangedListener(textWatcher);
        textView.setText(this.textView.getText(), editText ? TextView.BufferType.EDITABLE : TextView.BufferType.SPANNABLE);

        if (listener != null) {
            // LinkMovementMethod delivers taps to ClickableSpans, and the transparent highlight
            // colour hides the tint on tap.
            this.textView.setMovementMethod(LinkMovementMethod.getInstance());
            this.textView.setHighlightColor(Color.TRANSPARENT);
        }

        highlight(this.textView.getText());
    }

    void highlight(final CharSequence s) {
        int c = 0;
        if (this.scanStart > 0 && this.scanStart < s.length()) {
            applyHeadSpan(this.scanStart);
            c += this.scanStart;
        }

        // The last character is never a start, since nothing follows it; in "#sun day" the '#' at
        // 0 gives end 4, a span over [0,4) and c jumps to 4.
        for (; c < s.length() - 1; ) {
            final char ch = s.charAt(c);
            c++;

            if (ch == '#' && s.length() > c && !isSeparator(s.charAt(c))) {
                int end = findHashTagEnd(s, c - 1);
                applyHashTagSpan(c - 1, end);
                c = end;
            } else if (userShortName != null && ch == '@' && s.length() > userShortName.length() + c - 1
                    && userShortName.equals(s.subSequence(c, userShortName.length() + c).toString())) {
                // Matches only when the exact short name fits after '@'; for name "ann" in "@ann",
                // c is 1, 4 > 3 holds and the span covers [0,4).
                applyUserSpan(c - 1, userShortName.length() + c);
            }
        }
    }

    /**
     * Returns the index of the first separator after start, or the text length when none follows;
     * "#sun" from 0 runs to 4, the length, so 4 is returned.
     */
    public static int findHashTagEnd(CharSequence editable, int start) {
        int end = start;
        while (++end < editable.length() && !isSeparator(editable.charAt(end))) {
        }
        if (end >= editable.length()) {
            end = -1;
        }
        return end != -1 ? end : editable.length();
    }

    /**
     * Tags come back without '#', in first-seen order with exact duplicates dropped: "#a #A #a"
     * gives [a, A].
     */
    public static Set<String> extractHashTags(CharSequence s) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (Utils.isTextEmpty(s)) return out;
        for (int c = 0; c < s.length() - 1; ) {
            final char ch = s.charAt(c);
            c++;
            if (ch == '#' && s.length() > c && !isSeparator(s.charAt(c))) {
                int end = findHashTagEnd(s, c - 1);
                out.add(s.subSequence(c, end).toString());
                c = end;
            }
        }
        return out;
    }

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
     */
    private void applyHashTagSpan(int start, int end) {
        ((Spannable) textView.getText()).setSpan(listener != null ?
                        new ClickableForegroundColorSpan(hashTagColor, hashTagClickListener) :
                        new ForegroundColorSpan(hashTagColor)
                , start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void applyUserSpan(int start, int end) {
        ((Spannable) textView.getText()).setSpan(listener != null ?
                        new ClickableForegroundColorSpan(userColor, userClickListener) :
                        new ForegroundColorSpan(userColor)
                , start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void applyHeadSpan(int end) {
        Spannable span = ((Spannable) textView.getText());
        span.setSpan(new TypefaceSpan("sans-serif-medium"), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (listener != null) {
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ownerClickListener.onSpanClick("");
                }

                // Left empty so the head region keeps its colour and gets no underline, which
                // ClickableSpan would otherwise draw.
                @Override
                public void updateDrawState(TextPaint ds) {
                }
            }, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    public interface OnClickListener {
        void onUserClick(User user);

        void onHashTagClick(HashTagHelper hashTagHelper, String hashTag);
    }
}
