/*
 * Shows progress while a photo is postprocessed, with one layout for tablets and another for other
 * devices. On tablets it also shows a rect ad from AdHelper, chosen by the is_constructor
 * argument. A WebView ad is given each progress update and can ask PostprocessingActivity to show
 * the result. Any other ad is shown in its own frame. Every ad shown is detached when the view is
 * destroyed. updateProgress keeps the latest event, which Icepick saves across recreation and
 * which is shown again once the view exists.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.ads.rect.WebViewRectAd;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class PostprocessingProgressFragment extends ToolbarFragment {
    public static final String TAG = Utils.getTag(PostprocessingProgressFragment.class);

    private TextView statusText;
    private RectAd rectAd;
    private ViewGroup adContainer;
    private WebViewRectAd.Callback adCallback;
    private boolean isTablet;

    @State
    protected ProcessingProgressEvent mProgressEvent = new ProcessingProgressEvent(-1.0, ProcessingProgressState.PREPARING);

    /**
     * The flag is stored in the arguments so it survives recreation. It is read only on tablets,
     * to pick the construct ad or the postprocessing ad.
     */
    public static PostprocessingProgressFragment newInstance(boolean isConstructor) {
        PostprocessingProgressFragment fragment = new PostprocessingProgressFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_constructor", isConstructor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isTablet is set here and read again in onViewCreated, so ads are only considered for the
        // tablet layout.
        isTablet = Utils.isTablet(getContext());
        return inflater.inflate(isTablet ? R.layout.postprocessing_progress : R.layout.result_processing, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = getActivity();

        statusText = view.findViewById(android.R.id.text1);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        ResultProgressFragment.tintProgressBar(activity, progressBar);

        if (isTablet) {
            // If there are no arguments, the flag counts as false and the postprocessing ad is
            // used.
            boolean isConstructor = getArguments() != null && getArguments().getBoolean("is_constructor");
            rectAd = isConstructor ? AdHelper.getInstance(activity).getConstructRectAd() : AdHelper.getInstance(activity).getPostprocessingRectAd();
            if (rectAd != null) {
                if (rectAd instanceof WebViewRectAd) {
                    adContainer = view.findViewById(R.id.content_frame);
                    adCallback = new WebViewRectAd.Callback() {
                        @Override
                        public void onProceed() {
                            final FragmentActivity activity = getActivity();
                            // The callback may fire after the fragment has lost its activity. It
                            // does nothing unless a live PostprocessingActivity hosts it.
                            if (Utils.isActivityDestroyed(activity) || !(activity instanceof PostprocessingActivity)) return;

                            ((PostprocessingActivity) activity).showResult();
                        }
                    };
                    ((WebViewRectAd) rectAd).showWithCallback((BaseActivity) activity, adContainer, adCallback);
                } else {
                    adContainer = view.findViewById(R.id.fb_asd_frame);
                    rectAd.show((BaseActivity) activity, adContainer);
                }
            }
        }

        // Shows the stored event, which may have been restored, so a recreated view displays the
        // current status at once.
        updateProgress(mProgressEvent);
    }

    @Override
    public void onDestroyView() {
        if (rectAd != null) {
            // The ad is detached from the container it was shown in. On non-tablets rectAd stays
            // null, so this is skipped.
            rectAd.detach(adContainer);
        }

        super.onDestroyView();
    }

    /**
     * The event is stored before the context check, so one that arrives while detached is still
     * shown later by onViewCreated. Returns the WebView ad's send result, and false otherwise.
     */
    public final boolean updateProgress(ProcessingProgressEvent event) {
        mProgressEvent = event;
        final Context context = getContext();
        if (context == null) return false;
        final String progressText = mProgressEvent.getDescription(context);
        // A WebView ad displays the progress itself
        if (rectAd instanceof WebViewRectAd) {
            return ((WebViewRectAd) rectAd).sendProcessingStatus(mProgressEvent.state, progressText);
        }
        // statusText is null until the view exists. For DONE the last text is left in place.
        if (statusText != null && mProgressEvent.state != ProcessingProgressState.DONE) {
            statusText.setText(progressText);
        }
        return false;
    }

    public final ProcessingProgressEvent getProgressEvent() {
        return mProgressEvent;
    }
}
