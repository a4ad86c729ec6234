package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.Icepick;

/**
 * Base of the app's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Key listener for dialogs (and popups) that reports a press of the back key as a "back_button"
     * event for the screen it was made for. handleBackKey decides whether the key is consumed; the
     * base version only reports it and lets the dialog handle the key.
     */
    public static class OnAnalyticsBackKeyListener implements DialogInterface.OnKeyListener {
        private final Fragment fragment;
        private final Context context;
        private final String screenName;
        /**
         * The dialog the current key came from; null for keys from a view.
         */
        private DialogInterface dialog;

        /**
         * Reports for the dialog the key comes from, named "dialog".
         */
        public OnAnalyticsBackKeyListener() {
            this(null, null, null);
        }

        /**
         * Reports under the fragment's class name.
         */
        public OnAnalyticsBackKeyListener(Fragment fragment) {
            this(fragment, null, fragment != null ? fragment.getClass().getSimpleName() : null);
        }

        public OnAnalyticsBackKeyListener(Context context, String screenName) {
            this(null, context, screenName);
        }

        private OnAnalyticsBackKeyListener(Fragment fragment, Context context, String screenName) {
            this.fragment = fragment;
            this.context = context;
            this.screenName = screenName;
        }

        /**
         * Only the release of the back key is handled; every other key, and the press, are left
         * to the dialog.
         */
        @Override
        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK || event == null
                    || event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()) {
                return false;
            }
            this.dialog = dialog;
            try {
                return handleBackKey();
            } finally {
                this.dialog = null;
            }
        }

        /**
         * Reports the back key. Returns true when the key is consumed; the base version returns
         * false, so the dialog goes on to cancel itself.
         */
        protected boolean handleBackKey() {
            Context c = fragment != null ? fragment.getContext() : context;
            if (c == null && dialog instanceof Dialog) {
                c = ((Dialog) dialog).getContext();
            }
            if (c != null) {
                AnalyticsEvent.trackBackButton(c, false, screenName != null ? screenName : "dialog");
            }
            return false;
        }
    }
}
