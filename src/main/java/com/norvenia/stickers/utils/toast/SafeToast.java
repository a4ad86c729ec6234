/*
 * Builds an unshown Toast that displays the given view, created on the application context rather
 * than the one passed in.
 */
package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Toasts with a custom view.
 */
public class SafeToast {

    public static Toast create(Context context, View view) {
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        return toast;
    }
}
