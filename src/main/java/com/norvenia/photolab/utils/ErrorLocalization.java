/*
 * Turns a Throwable into a user-facing string from app resources, and can show that string as an
 * error toast. getErrorMessage first unwraps one level of a plain RuntimeException or
 * ExecutionException. It then walks an ordered chain of instanceof checks, with specific types
 * tested before the broader branches. Anything unmatched ends in a generic unknown-error string
 * that carries the raw message. showError logs the throwable under the caller's tag, then passes
 * it through getErrorMessage into a toast.
 */
package com.norvenia.photolab.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.aiportraits.R;
import com.norvenia.photo.opeapi.exceptions.AnotherPhoto;
import com.norvenia.photo.opeapi.exceptions.MouthClosed;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.exceptions.CameraAppNotFoundException;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.GalleryAppNotFoundException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.InvalidImageException;
import com.norvenia.photolab.exceptions.LicenceException;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParserException;

public class ErrorLocalization {

    public static String getErrorMessage(Context context, Throwable e) {
        // Only these exact classes are unwrapped, not their subclasses, and only once. For
        // example, an ExecutionException wrapping NoFace yields the no-face string, while a null
        // cause falls through to the unknown branch with "null".
        if (e != null && (e.getClass() == RuntimeException.class
                || e.getClass() == ExecutionException.class)) {
            e = e.getCause();
        }
        Resources resources = context.getResources();

        // Inside this branch the custom types are tested before FileNotFoundException, and
        // FileNotFoundException before the catch-all I/O string.
        if (e instanceof IOException) {
            if (e instanceof ExternalStorageAbsent) {
                return resources.getString(R.string.error_io_absent_external);
            } else if (e instanceof CouldNotOpenImageException) {
                return resources.getString(R.string.error_io_could_not_open_photo);
            } else if (e instanceof InvalidImageException) {
                return resources.getString(R.string.error_no_image);
            } else if (e instanceof FileNotFoundException) {
                return resources.getString(R.string.error_io_could_not_open_photo);
            } else {
                String message = e.getMessage();
                // An empty or null message is replaced by "0", so the format argument is never
                // blank.
                return resources.getString(R.string.error_io, TextUtils.isEmpty(message) ? "0" : message);
            }
        } else if (e instanceof ActivityNotFoundException) {
            if (e instanceof GalleryAppNotFoundException) {
                return resources.getString(R.string.error_gallery_app_not_found);
            } else if (e instanceof CameraAppNotFoundException) {
                return resources.getString(R.string.error_camera_app_not_found);
            } else {
                return resources.getString(R.string.error_activity_not_found);
            }
        } else if (e instanceof NoPhotoUploadedException) {
            return resources.getString(R.string.error_no_photo_uploaded);
        } else if (e instanceof NoFace) {
            return resources.getString(R.string.error_opeapi_no_face);
        } else if (e instanceof AnotherPhoto) {
            return resources.getString(R.string.error_another_photo);
        } else if (e instanceof MouthClosed) {
            return resources.getString(R.string.error_mouth_closed);
        } else if (e instanceof OpeApiException) {
            // Returns the exception's own message as is, without a resource lookup, so the text is
            // whatever the exception carried.
            return e.getMessage();
        } else if ((e instanceof OutOfMemoryError) || (e instanceof IllegalServerAnswer)) {
            return resources.getString(R.string.error_can_not_process_now);
        } else if ((e instanceof XmlPullParserException)) {
            return resources.getString(R.string.no_connection);
        } else if (BillingWrapper.isProStored(context)
                && BuildConfig.MARKET == Market.Play
                && e instanceof LicenceException) {
            return resources.getString(R.string.error_licence);
        } else {
            // A null throwable reaches here because every instanceof above is false for null; it
            // is reported as "null" without a stack trace.
            if (e != null) {
                e.printStackTrace();
            }
            return resources.getString(R.string.error_unknown, e == null ? "null" : e.getMessage());
        }
    }

    public static void showError(Context context, String tag, Throwable e) {
        // The throwable is logged before it is localised, so the full stack trace is kept even
        // though the toast shows only the message.
        Log.e(tag, "error", e);
        String message = ErrorLocalization.getErrorMessage(context, e);
        Utils.showToast(context, message, ToastType.ERROR);
    }

}
