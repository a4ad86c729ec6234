/*
 * Dialog that offers to share an image to Instagram together with a hashtag. show() removes any
 * earlier copy and passes the prepared share intent and a legacy id through the arguments.
 * onCreateView reads them, loads a thumbnail from the intent's EXTRA_STREAM and paints a gradient
 * on the share button. onClick handles three buttons: close, copy hashtag and share. The share
 * button logs analytics, starts the intent, notifies callback and dismisses. While the dialog is
 * resumed, toggleRunnable switches the hint text every two seconds.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.toast.ToastType;

public class ShareToInstagramDialogFragment extends BaseDialogFragment
        implements View.OnClickListener {

    public static final String TAG = Utils.getTag(ShareToInstagramDialogFragment.class);

    TextView tagView;
    private Intent shareIntent;
    private String hashtag;
    private String legacyId;
    /**
     * Assigned directly by the caller rather than through the arguments, so a recreated dialog has
     * it null.
     */
    public Callback callback;
    /**
     * Each run flips between the black tag from Settings and the grey hint, then reposts itself
     * after 2000 ms, so the text alternates until removeCallbacks stops it. The first run shows
     * the tag, the next shows the hint.
     */
    Runnable toggleRunnable = new Runnable() {
        boolean showingTag = false;

        @Override
        public void run() {
            // Returning before the repost ends the loop once the fragment is gone.
            if (Utils.isFragmentGone(ShareToInstagramDialogFragment.this)) return;
            showingTag = !showingTag;
            tagView.setTextColor(showingTag ? Color.BLACK : 0xFF757575);
            if (showingTag) {
                tagView.setText(Settings.getShareIgTag(getContext()));
            } else {
                tagView.setText(R.string.share_to_instagram_hint);
            }
            tagView.postDelayed(this, 2000);
        }
    };

    @Nullable
    public static ShareToInstagramDialogFragment show(@NonNull Activity activity, Intent shareIntent, String legacyId) {
        // Returns null without showing anything if the activity is gone; otherwise the activity
        // must be an AppCompatActivity.
        if (Utils.isActivityGone(activity)) return null;
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        Fragment currentDialog = fm.findFragmentByTag(ShareToInstagramDialogFragment.TAG);
        // Removing the earlier dialog keeps at most one under TAG; commitAllowingStateLoss lets
        // this run even after state was saved.
        if (currentDialog != null) {
            fm.beginTransaction()
                    .remove(currentDialog)
                    .commitAllowingStateLoss();
        }

        ShareToInstagramDialogFragment fragment = new ShareToInstagramDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(Intent.EXTRA_INTENT, shareIntent);
        // This key must match the one read back in onCreateView.
        args.putString("template_legacy_id", legacyId);
        fragment.setArguments(args);

        Utils.showDialog(fm, fragment, TAG);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Photo_Styled_DialogInstShare);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new OnAnalyticsBackKeyListener());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_to_instagramm, container, false);

        Bundle args = getArguments();
        // Without a share intent the bare layout is returned with no listeners, and tagView stays
        // null, so onResume and onPause skip the toggle.
        if (args == null || !args.containsKey(Intent.EXTRA_INTENT)) return view;

        shareIntent = args.getParcelable(Intent.EXTRA_INTENT);
        legacyId = args.getString("template_legacy_id");
        // Read once here for the edit field and the clipboard; toggleRunnable reads Settings again
        // on each switch.
        hashtag = Settings.getShareIgTag(getContext());

        final TextView button = view.findViewById(android.R.id.button1);
        button.setOnClickListener(this);

        view.findViewById(android.R.id.closeButton).setOnClickListener(this);
        view.findViewById(android.R.id.copy).setOnClickListener(this);

        ((TextView) view.findViewById(android.R.id.edit)).setText(hashtag);

        tagView = view.findViewById(android.R.id.text1);

        ImageView thumb = view.findViewById(android.R.id.primary);
        Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        Glide.with(this).load(uri).into(thumb);

        // The gradient depends on the button's width, which is only known after layout.
        ViewTreeObserver observer = button.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int lastWidth = -1;

                @Override
                public void onGlobalLayout() {
                    try {
                        int width = button.getWidth();
                        // The shader is rebuilt only when the width changes: a width of 0 is
                        // skipped, and a repeated 600 does nothing.
                        if (width > 0 && lastWidth != width) {
                            lastWidth = width;
                            // Horizontal gradient across the button with stops at 0, 0.33, 0.66
                            // and 1; MIRROR tiling covers anything beyond that width.
                            Shader shader = new LinearGradient(0, 0, width, 0,
                                    new int[]{0xFFFC8B1C, 0xFFF87020, 0xFFD70B77, 0xFF9A10C1}, new float[]{0, 0.33f, 0.66f, 1.0f}, Shader.TileMode.MIRROR);
                            button.getPaint().setShader(shader);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFragmentGone(this) || v == null) return;

        if (v.getId() == android.R.id.closeButton) {
            dismissAllowingStateLoss();
        } else if (v.getId() == android.R.id.copy) {
            Activity activity = getActivity();
            try {
                // The copy button hides only after a successful copy; any failure shows the
                // exception message as an error toast instead.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("hashtag", hashtag);
                clipboard.setPrimaryClip(clip);
                v.setVisibility(View.GONE);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Utils.showToast(activity, throwable.getLocalizedMessage(), ToastType.ERROR);
            }
        } else if (v.getId() == android.R.id.button1) {

            // The event is logged before launching the intent, so it is recorded even if the
            // launch fails.
            AnalyticsEvent.instagramShareClicked(getContext(), legacyId);

            // If startActivity throws, the callback and the dismissal below are not reached.
            startActivity(shareIntent);
            if (callback != null) {
                callback.onShared();
            }
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tagView != null) {
            // The first switch comes 2000 ms after resume; removing it in onPause prevents
            // duplicate loops across pause and resume cycles.
            tagView.postDelayed(toggleRunnable, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tagView != null) {
            tagView.removeCallbacks(toggleRunnable);
        }
    }

    /**
     * Notified after the share intent has been started, just before the dialog dismisses.
     */
    public interface Callback {
        void onShared();
    }
}
