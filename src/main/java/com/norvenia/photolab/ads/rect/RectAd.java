/*
 * Base for rect ads shown inside a ViewGroup: it marks them reloadable and gives show() the shared
 * bookkeeping that subclasses call after attaching their view.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.ViewGroup;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.models.config.Settings;

public abstract class RectAd extends Ad {

    RectAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int index) {
        super(context, adSettings, placement, index);
    }

    @Override
    public final boolean isReloadable() {
        return true;
    }

    /**
     * Tracks the activity and cancels any pending kill. It returns false, so subclasses return
     * their own result after calling it.
     */
    public boolean show(BaseActivity activity, ViewGroup parent) {
        trackActivity(activity);
        cancelKill();
        return false;
    }

    public void onAttached(ViewGroup parent) {

    }

    public abstract void detach(ViewGroup parent);

    public void onDetached(ViewGroup parent) {

    }
}
