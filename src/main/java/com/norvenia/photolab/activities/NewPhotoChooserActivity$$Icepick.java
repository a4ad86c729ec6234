/*
 * Saves and restores five boolean flags of NewPhotoChooserActivity through Icepick's
 * Injector.Helper, chaining to the BaseActivity handler for the parent's state. Each value is
 * stored under a key equal to its field name. HELPER is built from a prefix string naming this
 * class and the BUNDLERS map, which stays empty because every field here is a boolean.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NewPhotoChooserActivity$$Icepick<T extends NewPhotoChooserActivity>
        extends BaseActivity$$Icepick<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper HELPER =
            new Injector.Helper("com.norvenia.photolab.activities.NewPhotoChooserActivity$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // A null state means nothing was saved, so the fields keep their current values and the
        // parent restore is skipped as well.
        if (state == null) return;
        // mFromDeepLink is read as a boxed Boolean, unlike the four primitive flags. It must be
        // written with the matching boxed put in save.
        target.mFromDeepLink = HELPER.getBoxedBoolean(state, "mFromDeepLink");
        target.hasVideo = HELPER.getBoolean(state, "hasVideo");
        target.mNoPermissions = HELPER.getBoolean(state, "mNoPermissions");
        target.mWithOriginalLayout = HELPER.getBoolean(state, "mWithOriginalLayout");
        target.mReturnedFromCrop = HELPER.getBoolean(state, "mReturnedFromCrop");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        // The parent state is written first, while restore reads this class's fields before
        // delegating. The two orders differ, but each key is a distinct string.
        super.save(target, state);
        HELPER.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
        HELPER.putBoolean(state, "hasVideo", target.hasVideo);
        HELPER.putBoolean(state, "mNoPermissions", target.mNoPermissions);
        HELPER.putBoolean(state, "mWithOriginalLayout", target.mWithOriginalLayout);
        HELPER.putBoolean(state, "mReturnedFromCrop", target.mReturnedFromCrop);
    }
}
