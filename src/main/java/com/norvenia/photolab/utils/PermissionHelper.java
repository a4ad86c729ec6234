package com.norvenia.photolab.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runtime permission checks and requests. The photo chooser needs storage; saving needs write
 * access to storage.
 */
public final class PermissionHelper {

    public static final String TAG = Utils.getShortTag(PermissionHelper.class);

    /**
     * Preferences file for the "don't show again" flags of the photo chooser hints and warnings.
     */
    public static final String PREFS_NAME = TAG;

    /**
     * Request code of the permission requests started here; the activities handle its result.
     */
    public static final int REQUEST_CODE = 31;

    /**
     * Request code of the photo chooser's requests, handled by PhotoChooserPagerFragment.
     */
    public static final int CHOOSER_REQUEST_CODE = 10001;

    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private PermissionHelper() {
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermissions(context, STORAGE_PERMISSIONS);
    }

    /**
     * The photo chooser shows the gallery only with storage access.
     */
    public static boolean hasPermissions(Context context) {
        return hasStoragePermission(context);
    }

    public static boolean isPermissionGranted(Context context) {
        return hasStoragePermission(context);
    }

    /**
     * True when granted; otherwise asks for the missing ones (result to the activity with
     * {@link #REQUEST_CODE}) and returns false.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        if (hasPermissions(activity, permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        return false;
    }

    /**
     * True when granted; otherwise, if request is set, asks for them through the fragment (result
     * to its onRequestPermissionsResult with {@link #CHOOSER_REQUEST_CODE}) and returns false.
     */
    public static boolean ensure(Fragment fragment, boolean request, String[] permissions) {
        if (hasPermissions(fragment.getContext(), permissions)) {
            return true;
        }
        if (request && fragment.isAdded()) {
            fragment.requestPermissions(permissions, CHOOSER_REQUEST_CODE);
        }
        return false;
    }

    /**
     * Whether the app's manifest asks for the permission at all (a build without it cannot
     * request it).
     */
    public static boolean isInManifest(Context context, String permission) {
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (permission.equals(requested)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isInManifest", e);
        }
        return false;
    }
}
