/*
 * Hosts a photo-chooser pager as a child fragment for one template and passes its selection
 * callbacks up to the hosting activity. newInstance packs the template and a session id into the
 * arguments. onCreateView reads them only on first creation and otherwise leaves the @State fields
 * as they are. onViewCreated either adds a fresh pager under its tag or points a restored one back
 * at this fragment as its client. A no-permissions view is refreshed on each resume, and its
 * button asks the pager to request storage access again.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

import java.util.List;

public class ConstructorPhotoChooserFragment extends ToolbarFragment
        implements PhotoChooserPagerFragment.PhotoChooserClient, MainTabsFragment.OnPageSelectedListener {

    public static final String TAG = Utils.getTag(ConstructorPhotoChooserFragment.class);

    @State
    protected TemplateModel mTemplate;
    /**
     * -1 means no session has been read yet. getScaleFactor hands this value to the pager.
     */
    @State
    protected double mSessionId = -1;

    private View noPermissionsView;

    public static ConstructorPhotoChooserFragment newInstance(double sessionId, TemplateModel template) {
        ConstructorPhotoChooserFragment f = new ConstructorPhotoChooserFragment();

        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putDouble("session_id", sessionId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a restore the arguments are skipped, so a session id generated by the fallback below
        // is not replaced by a fresh one.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                mSessionId = args.getDouble("session_id", BaseEvent.newSessionId());
                mTemplate = args.getParcelable(TemplateModel.EXTRA);
            }
        }

        return inflater.inflate(R.layout.fragment_construct_photo_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ToolbarActivity) getActivity()).setTitle(R.string.constructor_select_photo);

        noPermissionsView = view.findViewById(R.id.no_permissions_view);
        // The click can arrive after teardown, so both this fragment and the pager are checked for
        // liveness before the pager is asked to request permission again, with true.
        view.findViewById(R.id.empty_view_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isDead(ConstructorPhotoChooserFragment.this)) return;
                        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
                        if (fragment instanceof PhotoChooserPagerFragment) {
                            if (!Utils.isDead(fragment)) {
                                ((PhotoChooserPagerFragment) fragment).ensureStoragePermission(true);
                            }
                        }
                    }
                });

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);
        // A fragment of another type under the pager's tag is removed first, so the tag ends up
        // naming only the new pager. A restored pager is kept rather than recreated, but its
        // client is assigned to this instance again.
        if (!(fragment instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.add(R.id.photo_chooser_pager_container, PhotoChooserPagerFragment.newInstance(mTemplate, null, this), PhotoChooserPagerFragment.TAG);
            ft.commit();
        } else {
            ((PhotoChooserPagerFragment) fragment).client = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning after permission is granted elsewhere hides the
        // view without recreating the fragment.
        boolean hasPermissions = PermissionHelper.hasPermissions(getContext());
        noPermissionsView.setVisibility(hasPermissions ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onPhotosChosen(
            List<CropNRotateModel> photos,
            String photoSource,
            ImageView clickedView,
            int clickedIndex,
            String bestQuality,
            String faceDetection,
            String failure
    ) {
        // The selection is dropped when this fragment is dead or when the activity does not
        // implement PhotoChooserListener.
        if (Utils.isDead(this)) return;

        FragmentActivity activity = getActivity();
        if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener) activity).onPhotosChosen(photos, photoSource, clickedView, clickedIndex, bestQuality, faceDetection, failure);
        }
    }

    @SafeVarargs
    @Override
    public final void onPhotosChosenWithViews(List<CropNRotateModel> photos, Pair<View, String>... views) {
        // This uses the same guards as onPhotosChosen and forwards the shared-element view pairs
        // unchanged.
        if (Utils.isDead(this)) return;

        FragmentActivity activity = getActivity();
        if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener) activity).onPhotosChosenWithViews(photos, views);
        }
    }

    @Override
    public final double getScaleFactor() {
        // Returns the session id: -1 by default, or the argument value, falling back to
        // BaseEvent.newSessionId() when the argument is absent.
        return mSessionId;
    }

    @Override
    public final void hideProgress() {
        // Progress hiding only hides the no-permissions view. The liveness check comes first
        // because the view field is set in onViewCreated.
        if (Utils.isDead(this)) return;

        noPermissionsView.setVisibility(View.GONE);
    }

    @Override
    public final boolean isLoading() {
        // The pager is always told that this client is loading.
        return true;
    }

    /**
     * Tab selection changes need no action in this fragment.
     */
    @Override
    public final void onPageSelected() {
    }

    @Override
    public final void onPageDeselected() {
    }

    public final boolean isPagerActive() {
        // This is true only when a pager exists under its tag and its handleBackPress returns
        // true. It is false before the pager has been added.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return (fragment instanceof PhotoChooserPagerFragment) && ((PhotoChooserPagerFragment) fragment).handleBackPress();
    }

    @Override
    public final Toolbar getToolbar() {
        // The result is null when the host activity is not a ToolbarActivity.
        FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            return ((ToolbarActivity) activity).getToolbar();
        }
        return null;
    }

}
