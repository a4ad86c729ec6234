/*
 * Copies the three @State fields of WebShareActivity into and out of a Bundle through Icepick's
 * Injector.Helper, chaining to BaseActivity$$Icepick for the superclass fields. The keys are the
 * bare field names, so renaming a field changes which saved entry it reads.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import icepick.Bundler;
import icepick.Injector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebShareActivity$$Icepick<T extends WebShareActivity> extends BaseActivity$$Icepick<T> {
private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.WebShareActivity$$Icepick.", BUNDLERS);

@Override
public void restore(@NonNull T target, @Nullable Bundle state) {
	// A null state means nothing was saved, so these fields keep their current values and the
	// superclass restore is skipped too.
	if (state == null) {
		return;
	}
	target.mDownloadedRemoteResultFile = (File) H.getSerializable(state, "mDownloadedRemoteResultFile");
	target.mSharePackageName = H.getString(state, "mSharePackageName");
	target.mShareClassName = H.getString(state, "mShareClassName");
        super.restore(target, state);
}

@Override
public void save(@NonNull T target, @NonNull Bundle state) {
        // The superclass fields are written before this class's fields, while restore reads them
        // in the reverse order.
        super.save(target, state);
	H.putSerializable(state, "mDownloadedRemoteResultFile", target.mDownloadedRemoteResultFile);
	H.putString(state, "mSharePackageName", target.mSharePackageName);
	H.putString(state, "mShareClassName", target.mShareClassName);
}
}
