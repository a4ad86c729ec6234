/*
 * Shows a progress dialog set to be non-cancelable, with a waiting message, and removes it again
 * by tag. show adds the fragment with the message in its arguments, and onCreateDialog builds the
 * dialog from them. dismiss looks the fragment up by the same TAG.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class ProgressDialogFragment extends BaseDialogFragment {
    public static final String TAG = Utils.getTag(ProgressDialogFragment.class);
    public ProgressDialogFragment.OnCancelListener cancelListener;

    public static ProgressDialogFragment show(final Context context, FragmentManager fragmentManager) {

        // Returns null when the context is already destroyed, so callers must handle a missing
        // dialog.
        if (Utils.isDestroyed(context)) return null;

        Bundle args = new Bundle();
        args.putString(Intent.EXTRA_TEXT, context.getString(R.string.share_wait));

        final ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.setArguments(args);

        // The transaction is committed asynchronously, so the dialog may not exist yet when the
        // fragment is returned. State loss is allowed, so this can run after state has been saved.
        fragmentManager.beginTransaction().add(progress, TAG)
                .commitAllowingStateLoss();

        return progress;
    }

    public static boolean dismiss(FragmentManager manager) {
        Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
            // Returns false when no progress fragment is registered under TAG.
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));
        Bundle args = getArguments();
        if (args != null) {
            String text = args.getString(Intent.EXTRA_TEXT);
            // An empty or missing text leaves the dialog without a message.
            if (text != null && text.length() > 0) {
                progress.setMessage(text);
            }
        }

        ProgressBar pb = new ProgressBar(context);
        // The drawable is mutated before tinting so the color filter does not change drawable
        // state shared with other progress bars.
        Drawable icpDrawable = pb.getIndeterminateDrawable().mutate();
        icpDrawable.setColorFilter(ContextCompat.getColor(getContext(),
                R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
        progress.setIndeterminateDrawable(icpDrawable);

        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);

        return progress;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // cancelListener is a public field the caller sets after show; it may be left null.
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    public interface OnCancelListener {
        void onCancelled();
    }
}
