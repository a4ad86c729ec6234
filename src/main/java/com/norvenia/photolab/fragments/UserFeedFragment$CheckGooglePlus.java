package com.norvenia.photolab.fragments;

import android.os.AsyncTask;
import android.view.MenuItem;

import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.ref.WeakReference;

import okhttp3.Request;
import okhttp3.Response;

// Checks with a HEAD request that the Google+ profile exists, then shows its menu item
class UserFeedFragment$CheckGooglePlus extends AsyncTask<Void, Void, Boolean> {
    /**
     * Weak references, so a running check keeps neither the fragment nor the menu item alive.
     */
    private final WeakReference<UserFeedFragment> fragmentRef;
    private final WeakReference<MenuItem> itemRef;
    private final String url;

    @Override
    protected final Boolean doInBackground(Void... params) {
        return checkGooglePlusExists();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        Boolean bool = result;
        // Null means cancelled or the fragment was gone before the request; false means not found
        // or an error. Only true shows the item.
        if (bool != null && bool.booleanValue() && !isCancelled()) {
            UserFeedFragment fragment = this.fragmentRef.get();
            if (fragment != null && !Utils.isFragmentDead(fragment)) {
                MenuItem item = this.itemRef.get();
                if (item != null) {
                    try {
                        // Any error while showing the item is logged, not thrown.
                        item.setVisible(true);
                    } catch (Throwable t) {
                        AnalyticsUtils.logError(t, fragment.getContext());
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    UserFeedFragment$CheckGooglePlus(String url, UserFeedFragment fragment, MenuItem item) {
        this.url = url;
        this.fragmentRef = new WeakReference<>(fragment);
        this.itemRef = new WeakReference<>(item);
    }

    /**
     * Runs in the background. Tasks are started on the serial executor, so these checks run one at
     * a time.
     */
    private Boolean checkGooglePlusExists() {
        if (isCancelled()) {
            return null;
        }
        UserFeedFragment fragment = this.fragmentRef.get();
        if (fragment == null) {
            return null;
        }
        Response response = null;
        try {
            // HEAD asks only for the status; any 2xx reply counts as an existing profile.
            response = OkHttpUtils.getDefaultClient().newCall(new Request.Builder().url(this.url).method("HEAD", null).build()).execute();
            Boolean valueOf = Boolean.valueOf(response.isSuccessful());
            return valueOf;
        } catch (Throwable ignore) {
            AnalyticsUtils.logError(ignore, fragment.getContext());
            ignore.printStackTrace();
            return Boolean.valueOf(false);
        } finally {
            // The response is null if the call threw; it is closed in every path.
            Utils.closeQuietly(response);
        }
    }
}
