/*
 * Hosts the stickers tab and swaps one child fragment in its content frame between a results view
 * and a processing view. A session id is created on first view creation and kept in an Icepick
 * @State field, then handed to every processing fragment the tab starts. Processing starts either
 * directly through startProcessing, or after the photo chooser returns crop models to
 * onActivityResult. When the pager leaves the tab, the child in the frame and the cached sticker
 * state are turned into an analytics label. Back presses are consumed only while a processing
 * fragment is showing.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.WAPhotoChooserActivity;
import com.norvenia.photolab.wastickers.WAStickersModel;
import com.norvenia.photolab.wastickers.services.WACacheCheckerCleanerService;

import icepick.State;

import java.util.List;

public class WAStickersTabFragment extends ToolbarFragment implements BaseActivity.OnBackPressedListener, MainTabsFragment.OnPageSelectedListener {

    public static final String TAG = Utils.getTag(WAStickersTabFragment.class);

    /**
     * Stays -1 until onViewCreated assigns a new id on first creation, so both kinds of processing
     * fragment share one session per tab instance.
     */
    @State
    protected double mSessionId = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wa_stickers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A recreated fragment has a saved state, so it keeps the id held in the @State field
        // instead of starting a new session.
        if (savedInstanceState == null) {
            mSessionId = BaseEvent.newSessionId();
        }

        // Runs on every view creation, so after recreation a processing fragment left in the frame
        // is replaced by the results fragment.
        showResultFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume of the tab, not only the first one.
        WACacheCheckerCleanerService.start(getContext(), true);
    }

    public final void startProcessing() {
        Context context = getContext();
        // When the tab is locked, the purchase flow opens with the configured SKU and nothing is
        // processed; the cast requires the host activity to be a BaseActivity.
        if (Settings.isWAStickersTabProLocked(context)) {
            ((BaseActivity) getActivity()).purchaseGoPro(Settings.getWAStickersTabProLockedSku(context), null, null);
        } else {
            FragmentManager fm = getChildFragmentManager();
            Fragment stickerProcessingFragment = WAStickersProcessingFragment.newGenerateMoreInstance(mSessionId);
            // commitAllowingStateLoss lets the swap run even after state is saved, at the cost of
            // losing it if the activity is then recreated.
            fm.beginTransaction().replace(R.id.stickers_content_frame, stickerProcessingFragment, WAStickersProcessingFragment.TAG).commitAllowingStateLoss();
        }
    }

    public final void showResultFragment() {
        FragmentManager fm = getChildFragmentManager();
        // Skipping the replace when results already show keeps the existing results fragment and
        // its state instead of building a new one.
        if (!(fm.findFragmentById(R.id.stickers_content_frame) instanceof WAStickersResultFragment)) {
            Fragment stickersResultsFragment = new WAStickersResultFragment();
            fm.beginTransaction().replace(R.id.stickers_content_frame, stickersResultsFragment, WAStickersResultFragment.LOG_TAG).commitAllowingStateLoss();
        }
    }

    public final void openPhotoChooser(final boolean generate) {
        if (Utils.isDead(this)) {
            return;
        }

        final Intent intent = WAPhotoChooserActivity.createIntent(getActivity(), generate);
        // This request code must match the case in onActivityResult, which is how the chosen
        // photos get back here.
        startActivityForResult(intent, 8462);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8462: {
                final CropNRotateModel[] models;
                // A missing intent or missing extras, as when the chooser is cancelled, leaves
                // models null so the frame is left as it is.
                if (data != null && data.getExtras() != null) {
                    models = Utils.getTypedArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                } else {
                    models = null;
                }
                if (!Utils.isEmpty(models)) {
                    FragmentManager fm = getChildFragmentManager();
                    // Unlike startProcessing, this passes the chosen crop models, so processing
                    // works on the photos just picked.
                    Fragment stickerProcessingFragment = WAStickersProcessingFragment.newInstance(mSessionId, models);
                    fm.beginTransaction().replace(R.id.stickers_content_frame, stickerProcessingFragment, WAStickersProcessingFragment.TAG).commitAllowingStateLoss();
                }
                break;
            }
        }
    }

    @Override
    public final void onPageSelected() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).onTabFragmentSelected(this);
        }
    }

    @Override
    public final void onPageDeselected() {
        if (!Utils.isDead(this)) {
            final Context context = getContext();

            final String operation;
            // Picks one of four labels: "processing" while that fragment shows, "start" with no
            // cached stickers, otherwise "result_with_more" or "result_full".
            final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
            if (fragment instanceof WAStickersProcessingFragment) {
                operation = "processing";
            } else {
                final WAStickersModel model = WAStickersModel.getCurrent(context);
                final boolean hasCached = model.hasCachedStickers(context);
                if (!hasCached) {
                    operation = "start";
                } else {
                    List<Settings.WASticker> stickers = Settings.getWAStickers(context);
                    // True when some configured sticker has no image in the model yet
                    boolean hasNotProcessed = false;
                    // If either the configured list or the image map is empty, the flag stays
                    // false and the label is "result_full". With 5 configured stickers and images
                    // for 4, the lookup misses once and gives "result_with_more".
                    if (!Utils.isEmpty(stickers) && !Utils.isEmpty(model.stickerImages)) {
                        for (Settings.WASticker sticker : stickers) {
                            if (sticker != null) {
                                if (model.stickerImages.get(WAStickersModel.keyOf(sticker)) == null) {
                                    hasNotProcessed = true;
                                    break;
                                }
                            }
                        }
                    }
                    operation = hasNotProcessed ? "result_with_more" : "result_full";
                }
            }

            AnalyticsEvent.waStickersTabLeave(context, operation);
        }

        // Runs even when the fragment is dead, unlike the analytics call, so the toolbar host is
        // always told the tab left.
        final FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).onTabFragmentDeselected(this);
        }
    }

    @Override
    public final boolean handleBackPressed(final boolean isUp) {
        if (Utils.isDead(this)) {
            return false;
        }
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
        // Returning true consumes the press and lets the processing fragment return to its parent;
        // false leaves the back press to the host activity.
        if (!Utils.isDead(fragment) && fragment instanceof WAStickersProcessingFragment) {
            ((WAStickersProcessingFragment) fragment).finishToParent();
            return true;
        }
        return false;
    }
}
