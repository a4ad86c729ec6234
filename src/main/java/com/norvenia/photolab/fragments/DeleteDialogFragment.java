/*
 * Confirmation dialog for deleting something, where a Type constant chooses the message. show()
 * puts the Type in the arguments and keeps the caller's OK listener in a field. onCreateDialog
 * builds an OK/Cancel alert from them, and the dialog dismisses itself whenever the fragment
 * pauses.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;
import android.os.Parcel;
import android.os.Parcelable;

public class DeleteDialogFragment extends BaseDialogFragment {

    public static final String TAG = Utils.getTag(DeleteDialogFragment.class);

    /**
     * Not stored in the arguments, so a fragment recreated by the system has no listener and OK
     * then only closes the dialog.
     */
    private DialogInterface.OnClickListener listener;

    /**
     * Returns null without showing anything when the activity is dead. The cast requires an
     * AppCompatActivity.
     */
    public static DeleteDialogFragment show(Activity activity, DeleteDialogFragment.Type type, DialogInterface.OnClickListener listener) {
        if (Utils.isActivityDead(activity)) {
            return null;
        }

        DeleteDialogFragment fragment = new DeleteDialogFragment();
        fragment.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putParcelable(DeleteDialogFragment.Type.EXTRA, type);
        fragment.setArguments(bundle);

        Utils.showDialog(((AppCompatActivity) activity).getSupportFragmentManager(), fragment, TAG);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing bundle or Type dismisses the fragment and falls back to the base dialog.
        DeleteDialogFragment.Type type = getArguments() != null ? getArguments().getParcelable(DeleteDialogFragment.Type.EXTRA) : null;
        if (type == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setMessage(type.messageResId)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onPause() {
        // Dismissing before the base onPause means the dialog never stays open across a pause, so
        // it is not restored later without its listener.
        dismissAllowingStateLoss();
        super.onPause();
    }

    /**
     * Each constant carries the string resource shown as the message. Constants are written to
     * parcels by ordinal, so reordering them changes what saved parcels decode to.
     */
    public enum Type implements Parcelable {
            COMBO(R.string.mixes_delete_ask),
            DESCRIPTION(R.string.comments_delete_title),
            CONSTRUCTOR_STEP(R.string.constructor_remove_effect_alert),
            CONSTRUCTOR_VARIANT(R.string.constructor_remove_photo_alert);

            /**
             * The enum's class name serves as the argument key.
             */
            public static final String EXTRA = DeleteDialogFragment.Type.class.getName();
            public static final Parcelable.ClassLoaderCreator<DeleteDialogFragment.Type> CREATOR = new DeleteDialogFragment$Type$1();
            final int messageResId;

            Type(int resId) {
                this.messageResId = resId;
            }

            @Override
            public final int describeContents() {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.ordinal());
            }
        }
}
