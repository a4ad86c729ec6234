/*
 * Saves and restores a MyCropView's uri, angle and flip in a Bundle through Icepick's helper,
 * nesting the superclass state as the bundle's parent.
 */
package com.lyft.android.scissors;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MyCropView$$Icepick<T extends MyCropView> extends Injector.View<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap();
    private static final Injector.Helper H = new Injector.Helper("com.lyft.android.scissors.MyCropView$$Icepick.", BUNDLERS);

    @Override
    public Parcelable restore(T target, Parcelable state) {
        // Each field is read back under the key that save writes it with, and only then is the
        // parent state passed to the superclass.
        Bundle bundle = (Bundle) state;
        target.uri = (Uri) H.getParcelable(bundle, "uri");
        target.angle = H.getInt(bundle, "angle");
        target.flip = H.getInt(bundle, "flip");
        return super.restore(target, H.getParent(bundle));
    }

    @Override
    public Parcelable save(T target, Parcelable state) {
        // The superclass state is saved first and nested as the parent, so restore can hand it
        // back.
        Bundle bundle = H.putParent(super.save(target, state));
        H.putParcelable(bundle, "uri", target.uri);
        H.putInt(bundle, "angle", target.angle);
        H.putInt(bundle, "flip", target.flip);
        return bundle;
    }
}
