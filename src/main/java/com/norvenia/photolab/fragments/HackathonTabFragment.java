/*
 * Web tab for the hackathon page. A loader supplies the url and team, and handleTeamLink saves the
 * team in shared preferences and hands lp_ parameters over as a sticky event. Sharing runs in
 * several steps. The page's nativeShare action calls startFinish, which shows or updates the share
 * dialog and starts HackathonShareService while no share uri is known. The service answers with
 * HackathonShareEvent or HackathonShareErrorEvent, and each answer is matched to the current share
 * by its params JSON. The @State fields survive recreation through the Icepick helper.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.norvenia.photolab.events.HackathonShareErrorEvent;
import com.norvenia.photolab.events.HackathonShareEvent;
import com.norvenia.photolab.services.HackathonShareService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.norvenia.photolab.utils.WebActionUriParser;
import java.util.HashMap;

public class HackathonTabFragment extends WebTabFragment {

    /**
     * Also used as the name of the shared-preferences file that holds the team.
     */
    public static final String logTag3 = Utils.getTag(HackathonTabFragment.class);
    @State
    protected String mTeam;
    @State
    protected HackathonTabFragment.LpParams mLpParams;
    @State
    protected boolean mNeedTabSelected = false;
    @State
    protected String mShareParamsJson;
    @State
    protected String mShareUri;
    @State
    protected String mPostUuid;
    @State
    protected String mShareTitle;
    @State
    protected String mShareDescription;

    /**
     * commit writes synchronously, so getSavedTeam sees the team immediately. For example,
     * ?team=red&lp_a=1&b=2 stores "red" and posts {lp_a=1} as a sticky event.
     */
    @SuppressLint("ApplySharedPref")
    public static void handleTeamLink(Context context, Uri data) {
        String team = data.getQueryParameter("team");
        if (!Utils.isEmpty(team)) {
            context.getSharedPreferences(logTag3, Context.MODE_PRIVATE)
                    .edit()
                    .putString("team", team)
                    .commit();
        }
        HackathonTabFragment.LpParams lpParams = null;
        Set<String> paramsNames = data.getQueryParameterNames();
        // With no query parameters at all, lpParams stays null, and the sticky event is cleared
        // below.
        if (!Utils.isEmpty(paramsNames)) {
            lpParams = new HackathonTabFragment.LpParams();
            for (String paramsName : paramsNames) {
                if (paramsName != null && paramsName.startsWith("lp_")) {
                    String paramsValue = data.getQueryParameter(paramsName);
                    if (!Utils.isEmpty(paramsValue)) {
                        lpParams.put(paramsName, paramsValue);
                    }
                }
            }
        }
        EventBus eventBus = EventBus.getDefault();
        // Clearing the sticky event when no usable lp_ values exist stops stale parameters from an
        // earlier link being appended.
        if (Utils.isEmpty(lpParams)) {
            eventBus.removeStickyEvent(HackathonTabFragment.LpParams.class);
        } else {
            eventBus.postSticky(lpParams);
        }
    }

    public static String getSavedTeam(Context context) {
        // Returns null until some team link has been handled.
        return context.getSharedPreferences(logTag3, Context.MODE_PRIVATE)
                .getString("team", null);
    }

    @Override
    protected final void initLoader() {
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null) {
            return;
        }

        // initLoader reuses an existing loader with this id and attaches the new callbacks to it.
        loaderManager.initLoader(this.getLoaderId(), null, new HackathonTabFragment$1(this));
    }

    @Override
    public final void onPageSelected() {
        super.onPageSelected();
        if (Utils.isDead(this)) {
            return;
        }

        if (!Utils.isEmpty(mTeam)) {
            AnalyticsEvent.tabSelected(getContext(), "hackaton", mTeam);
        } else {
            // The team is not loaded yet, the event is sent once loading finishes
            mNeedTabSelected = true;
        }
    }

    @Override
    public final boolean handleBackPressed(boolean isUp) {
        // A system back press (not the up arrow) first closes an open share dialog. The default
        // handling runs only when no dialog is shown.
        if (!isUp && !Utils.isDead(this) && removeShareDialog()) {
            return true;
        }
        return super.handleBackPressed(isUp);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(HackathonShareEvent event) {
        // Only the answer for the current share is taken, and removing the sticky event stops it
        // being delivered again.
        if (!Utils.isDead(this) && Utils.equals(event.paramsJson, mShareParamsJson)) {
            EventBus.getDefault().removeStickyEvent(HackathonShareEvent.class);
            // func is null, so the equal-params branch of startFinish keeps the page callback,
            // title and description and only adds the uri and uuid.
            startFinish(null, event.paramsJson, event.shareUri, null, null, event.postUuid);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(HackathonShareErrorEvent event) {
        if (!Utils.isDead(this) && Utils.equals(event.paramsJson, mShareParamsJson)) {
            EventBus.getDefault().removeStickyEvent(HackathonShareErrorEvent.class);
            // Clearing the params makes a retry of the same share count as a new one.
            // removeShareDialog closes the dialog before the error is shown.
            mShareParamsJson = null;
            mShareUri = null;
            removeShareDialog();
            ErrorHandler.handle(getContext(), event.error, webView, null, false);
        }
    }

    /**
     * New params replace every share field. Equal params only merge in non-empty values. For
     * example, nativeShare with title T and no uri starts the service, and the later event with
     * uri u sets mShareUri to u and keeps T. params must not be null because of the equals call.
     */
    final void startFinish(String func, String params, String uri, String title, String description, String uuid) {
        if (!params.equals(mShareParamsJson)) {
            mJsCallbackFunc = func;
            mShareParamsJson = params;
            mShareUri = uri;
            mShareTitle = title;
            mShareDescription = description;
            mPostUuid = uuid;
        } else {
            if (!Utils.isEmpty(uri)) {
                mShareUri = uri;
            }
            if (!Utils.isEmpty(func)) {
                mJsCallbackFunc = func;
            }
            if (!Utils.isEmpty(title)) {
                mShareTitle = title;
            }
            if (!Utils.isEmpty(description)) {
                mShareDescription = description;
            }
            if (!Utils.isEmpty(uuid)) {
                mPostUuid = uuid;
            }
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment dialog = fm.findFragmentByTag(HackathonShareDialogFragment.TAG);

        // A missing or dead dialog is created anew, while a live one is updated in place.
        if (Utils.isDead(dialog)) {
            HackathonShareDialogFragment.newInstance(fm, params, mShareUri, mShareTitle, mShareDescription, mPostUuid, mTeam);
        } else {
            ((HackathonShareDialogFragment) dialog).updateShareData(params, mShareUri, mShareTitle, mShareDescription, mPostUuid, mTeam);
        }
        // The service runs only while no share uri is known, so once the event supplies one, the
        // service is not started again.
        if (Utils.isEmpty(mShareUri)) {
            HackathonShareService.start(getContext(), params);
        }
    }

    private boolean removeShareDialog() {
        FragmentManager fm = getChildFragmentManager();
        final Fragment dialog = fm.findFragmentByTag(HackathonShareDialogFragment.TAG);
        if (dialog != null) {
            // commitAllowingStateLoss lets the dialog close even after the fragment's state has
            // been saved. The return value tells back handling whether anything was closed.
            fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    protected final int getLoaderId() {
        // Fixed loader id, which has to differ from the ids of other loaders in the same
        // LoaderManager.
        return 1863359128;
    }

    @Override
    protected final WebTabFragment.WebTabWebViewClient createWebViewClient() {
        return new HackathonTabFragment.HackathonWebViewClient(this);
    }

    /**
     * Combines the hackathon action processor with the parent's fragmentActionProcessor.
     */
    static class HackathonWebViewClient extends WebTabFragment.WebTabWebViewClient {

        /**
         * This initializer only stores the client, and fragment is read only when an action is
         * processed, so assigning fragment later in the constructor is in time.
         */
        private final WebActionUriParser.ActionProcessor nativeProcessor = new HackathonTabFragment$HackathonWebViewClient$1(this);
        private final WebActionUriParser.ActionProcessor multiProcessor = new WebActionUriParser.MultiActionProcessor(nativeProcessor, fragmentActionProcessor);
        final HackathonTabFragment fragment;

        HackathonWebViewClient(HackathonTabFragment fragment) {
            super(fragment);
            this.fragment = fragment;
        }

        @Override
        protected final WebActionUriParser.ActionProcessor getActionProcessor() {
            return multiProcessor;
        }
    }

    /**
     * Having its own type lets EventBus find the sticky event by class, and being a HashMap lets
     * it be stored as Serializable.
     */
    public static class LpParams extends HashMap<String, String> {
        protected LpParams() {
        }
    }
}
