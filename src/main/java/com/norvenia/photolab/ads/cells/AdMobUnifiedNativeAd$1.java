/*
 * Pre-draw listener that, once the call-to-action text wraps onto several lines, shrinks it to 12
 * dp, sets a 2 dp right margin and left, vertically centred gravity, then removes itself.
 */
package com.norvenia.photolab.ads.cells;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvenia.photolab.utils.Utils;

final class AdMobUnifiedNativeAd$1 implements ViewTreeObserver.OnPreDrawListener {
    private boolean adjusted;
    final TextView textView;

    AdMobUnifiedNativeAd$1(TextView textView) {
        this.textView = textView;
        this.adjusted = false;
    }

    // Shrinks a call-to-action text that wraps onto several lines, once
    @Override
    public final boolean onPreDraw() {
        if (this.textView.getLineCount() > 1 && !this.adjusted) {
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP.
            this.textView.setTextSize(1, 12.0f);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.textView.getLayoutParams();
            lp.rightMargin = Utils.dpToPx(2);
            // 19 is Gravity.CENTER_VERTICAL | Gravity.LEFT, applied both to the text and to its
            // place in the parent; the params must be FrameLayout ones or the cast fails.
            lp.gravity = 19;
            this.textView.setGravity(lp.gravity);
            this.textView.setLayoutParams(lp);
            // Set before removal so later passes do nothing even if the observer is dead and
            // removal is skipped or fails.
            this.adjusted = true;
            try {
                ViewTreeObserver vto = this.textView.getViewTreeObserver();
                if (vto != null && vto.isAlive()) {
                    vto.removeOnPreDrawListener(this);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // True on every pass so the current frame still draws.
        return true;
    }
}
