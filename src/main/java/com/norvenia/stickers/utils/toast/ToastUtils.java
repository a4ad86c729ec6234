package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Builds toasts for a ToastType; the caller shows them.
 */
public class ToastUtils {

    public static ToastCompat makeToast(Context context, int resId, ToastType type) {
        return makeToast(context, context.getString(resId), type);
    }

    public static ToastCompat makeToast(Context context, CharSequence text, ToastType type) {
        return new ToastCompat(Toast.makeText(context.getApplicationContext(), text, type.getDuration()));
    }

    /**
     * Implemented by screens that show snackbars; null when there is no place for one.
     */
    public interface SnackbarParentViewProvider {
        CoordinatorLayout getSnackbarParentView();
    }
}
