/*
 * Hosts the Similar tab. It inflates the layout, wires an app-bar collapse effect and back-press
 * forwarding, and keeps one PhotoChooserPagerFragment child as the picker, with itself as client.
 * When a photo is chosen, it checks connectivity, logs the selection, opens CropNRotateActivity
 * with the current session id and then starts a new session. onResume shows a bouncing prompt
 * while storage permission is missing. mSessionId survives recreation through the Icepick
 * injector.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.List;
import com.norvenia.photolab.controls.coordinatorlayout.VerticalScrollingBehavior;

public class SimilarFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, PhotoChooserPagerFragment.PhotoChooserClient {

    public static final String TAG = Utils.getShortTag(SimilarFragment.class);
    /**
     * Model that tags this tab's selections; it is passed to analytics and to the crop activity.
     */
    private static final StubModel SIMILAR_MODEL = new StubModel(TemplateModel.SIMILAR_TEMPLATE_ID, "similar");

    /**
     * Package-private so the ripple listener can post its reset runnable on it.
     */
    View noPermissionsView;
    private View emptyViewButton;

    /**
     * Stays -1 until a session id is assigned.
     */
    @State
    protected double mSessionId = -1;

    /**
     * Returns false for null; otherwise it compares the model's id with the similar template id.
     */
    public static boolean isSimilar(TemplateModel templateModel) {
        return templateModel != null && templateModel.id == TemplateModel.SIMILAR_TEMPLATE_ID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation the saved id comes back through Icepick, so a new one is made only on
        // first creation.
        if (savedInstanceState == null) {
            newSessionId();
        }
        return inflater.inflate(R.layout.fragment_similar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host to be MainActivity, which the app-bar listener and the
        // back-press hook use.
        MainActivity activity = (MainActivity) getActivity();

        noPermissionsView = view.findViewById(R.id.no_permissions_view);
        emptyViewButton = view.findViewById(R.id.empty_view_button);

        emptyViewButton.setOnClickListener(new SimilarFragment$1(this));

        String title = getString(R.string.similar_tab_title);
        final View fadingView = view.findViewById(R.id.similar_text_container);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.similar_tab_title3);
        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_similar);

        // The listener gets the tab title, while the toolbar shows a different string.
        appBarLayout.addOnOffsetChangedListener(new SimilarFragment$2(this, fadingView, activity, title));

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);
        // A tagged fragment of the wrong type is removed and replaced in one transaction. An
        // existing picker, e.g. after recreation, is kept and given this fragment as its client
        // again.
        if (fragment == null || !(fragment instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null) {
                ft.remove(fragment);
            }
            fragment = PhotoChooserPagerFragment.newInstance(SIMILAR_MODEL, null, this);
            ft.add(R.id.photo_chooser_pager_container, fragment, PhotoChooserPagerFragment.TAG);
            ft.commit();
        } else {
            ((PhotoChooserPagerFragment) fragment).client = this;
        }

        // Replaces whatever back-press listener the activity held before.
        activity.backPressedListener = new SimilarFragment$3(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, since permission can change while the app is in the
        // background.
        boolean permissionGranted = PermissionHelper.isPermissionGranted(getContext());
        SimilarFragment.this.noPermissionsView.setVisibility(permissionGranted ? View.GONE : View.VISIBLE);

        if (!permissionGranted && emptyViewButton != null) {
            final Drawable drawable = this.emptyViewButton.getBackground();

            // Slides the button 16 dp down over 2 s and repeats without end, after a 300 ms start
            // delay.
            final Animation anim = new TranslateAnimation(0, 0, 0, Utils.dpToPx(16));
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new CustomBounceInterpolator());
            anim.setStartOffset(300);
            anim.setDuration(2000);
            anim.setAnimationListener(new SimilarFragment$4(this, drawable));
            this.emptyViewButton.startAnimation(anim);
        }
    }

    @Override
    public final boolean isLoading() {
        return false;
    }

    @Override
    @SafeVarargs
    public final void onPhotosChosenWithViews(List<CropNRotateModel> models, Pair<View, String>... views) {
    }

    @Override
    public final void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView imageView, int bgColor, String photoboardProgram, String photoboardPositionNumber, String collectionId) {
        if (Utils.isFragmentDead(this) || isClickBlocked()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (!Utils.isNetworkConnected(activity)) {
            Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        // models must be non-empty: get(0) sits outside the try block below.
        CropNRotateModel model = models.get(0);

        AnalyticsEvent.photoSelected(activity, SIMILAR_MODEL.legacyId,
                source, Utils.hashUri(model.uriPair.source.uri),
                AnalyticsEvent.PhotoSelectedFor.Similar, 0, bgColor, photoboardProgram, photoboardPositionNumber, null);

        // No shared-element transition when the photo comes from the camera
        View imageRoot = "camera".equals(source) ? null :
            imageView;
        // A one-element array of the view and its transition name, or null for camera photos,
        // which skips the tablet transition branch.
        Pair[] pairs = imageRoot == null ? null : new Pair[]{new Pair<>(imageRoot, getString(R.string.transition_image_name))};
        try {
            int cnt = models.size();
            CropNRotateModel[] modelsArray = models.toArray(new CropNRotateModel[cnt]);
            Intent intent = CropNRotateActivity
                .createIntent(activity, mSessionId, SIMILAR_MODEL, cnt, modelsArray);

            // The intent already carries the old id, so the next pick belongs to a new session.
            newSessionId();

            // Uses a shared-element start only on tablets with a view to share. Otherwise Glide's
            // memory cache is cleared before a plain start.
            if (Utils.isTablet() && !Utils.isArrayEmpty(pairs)) {
                ActivityCompat.startActivity(activity, intent, Utils.makeTransitionOptions(activity, pairs).toBundle());
            } else {
                Glide.get((Context) activity).onLowMemory();
                startActivity(intent);
            }

            // Set only after a launch attempt completes; a throw earlier leaves it unchanged.
            lastClickTime = SystemClock.elapsedRealtime();
        } catch (Throwable t) {
            // Any failure while building or starting the intent is only logged.
            Log.e(TAG, "onImageSelected", t);
        }
    }

    @Override
    public final double getScaleFactor() {
        // Returns the session id as it stands, which is -1 before one is assigned.
        return mSessionId;
    }

    private double newSessionId() {
        // Stores the new id from BaseEvent and returns it; the callers here ignore the return
        // value.
        mSessionId = BaseEvent.newSessionId();
        return mSessionId;
    }

    @Override
    public final void onPageSelected() {
    }

    @Override
    public final void onPageDeselected() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void hideProgress() {
        if (Utils.isFragmentDead(this)) return;

        // Only hides the no-permissions view, and only while the fragment is alive.
        noPermissionsView.setVisibility(View.GONE);
    }

    @Override
    public final Toolbar getToolbar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            return ((ToolbarActivity) activity).getToolbar();
        }
        // Null when the host is not a ToolbarActivity.
        return null;
    }

    /**
     * Empty abstract subclass that adds nothing to VerticalScrollingBehavior.
     */
    public abstract static class Behavior<V extends View> extends
                VerticalScrollingBehavior<V> {
        }
}
