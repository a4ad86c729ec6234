/*
 * Shows a view's content description as a tip toast on long press. The constructor installs the
 * adapter as the view's long-click listener, and showHint places the toast beside or above the
 * view from its screen location.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

public class HintedAdapter implements View.OnLongClickListener {
    private final View view;
    private View.OnLongClickListener delegate;
    private final int gravity;
    private final int hintOffset = Utils.dpToPx(16);

    public HintedAdapter(View view, int gravity) {
        this.view = view;
        this.view.setOnLongClickListener(this);
        this.gravity = gravity;
    }

    @Override
    public boolean onLongClick(View view) {
        if (Utils.shouldIgnoreLongClick(view)) {
            return false;
        }
        // With a delegate, the hint shows only if the delegate does not consume the click, and the
        // result is inverted: a delegate returning true makes this return false.
        if (delegate != null) {
            if (!delegate.onLongClick(view)) {
                showHint();
                return true;
            } else {
                return false;
            }
        } else {
            showHint();
            return true;
        }
    }

    private void showHint() {
        CharSequence contentDescription = view.getContentDescription();
        if (!TextUtils.isEmpty(contentDescription)) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            Context context = view.getContext();

            final int viewWidth = view.getWidth();
            final int viewHeight = view.getHeight();
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            final ToastCompat toast = ToastUtils.makeToast(context, contentDescription.toString(), ToastType.TIP);

            // A zero gravity picks one: LEFT if the view's top is closer to the screen top than
            // its own height, or if it is in the right half and not near the bottom; otherwise
            // TOP|LEFT.
            int toastGravity = this.gravity != 0 ? this.gravity
                    : (location[1] < viewHeight || (location[1] < screenHeight - viewHeight && location[0] >= screenWidth / 2)) ? Gravity.LEFT : Gravity.TOP | Gravity.LEFT;
            if (toastGravity == Gravity.LEFT) {
                // Offsets count from the bottom-right corner: with screen width 1080, view x 900
                // and hintOffset 48, the x offset is 228, putting the toast's right edge at 852,
                // left of the view.
                toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, screenWidth - location[0] + hintOffset,
                        screenHeight - location[1] - viewHeight / 2 - Utils.dpToPx(16));
            } else {
                toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, screenWidth - location[0] - viewWidth / 2,
                        screenHeight - location[1] + hintOffset);
            }
            toast.show();
        }
    }
}
