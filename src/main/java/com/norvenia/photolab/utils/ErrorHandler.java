/*
 * Turns errors and failed Retrofit responses into user-facing messages. Messages appear as an
 * indefinite snackbar on a given view, or otherwise as an error toast. Each snackbar gets an
 * ErrorHandler$1 callback, so hideSnackbars can dismiss all visible ones through one EventBus
 * event. An UnauthorizedResponse or an HTTP 401 logs the user out and opens the login screen in a
 * fresh task.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookException;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonParser;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class ErrorHandler {

    /**
     * Number of snackbars currently shown and registered for hide events; only ErrorHandler$1
     * changes it.
     */
    static int visibleSnackbarCount = 0;

    public static void showError(Context context, Throwable error) {
        // With a null anchor view, showErrorSnackbar falls back to a toast.
        showErrorSnackbar(context, error, null /* show toast*/, null, false);
    }

    public static void handle(Context context, Throwable error, View anchorView,
                              View.OnClickListener retryClickListener, boolean isMixesContent) {
        showErrorSnackbar(context, error, anchorView, retryClickListener, isMixesContent);
    }

    public static void dismiss() {
        hideSnackbars();
    }

    public static void showErrorInView(Context context, Throwable error, View anchorView) {
        showErrorSnackbar(context, error, anchorView, null, false);
    }

    public static void showErrorSnackbar(Context context, Throwable error, View anchorView,
                                         View.OnClickListener retryClickListener, boolean isMixesContent) {
        // Logged before the null checks, so even ignored errors reach logcat.
        Log.e("Error", "", error);

        if (context == null || error == null) {
            return;
        }

        String errorMsg = getErrorMessage(context, error, isMixesContent);

        // Set only after show() returns; if building or showing the snackbar throws, the toast
        // path runs instead.
        boolean shown = false;
        if (anchorView != null) {
            try {
                Snackbar snackbar = Snackbar.make(anchorView, errorMsg, Snackbar.LENGTH_INDEFINITE);
                snackbar.addCallback(new ErrorHandler$1(snackbar));
                if (retryClickListener != null) {
                    // The retry action is added only when a listener is given. Without one, the
                    // indefinite snackbar stays until dismissed, for example by hideSnackbars.
                    snackbar.setAction(R.string.mixes_error_retry, retryClickListener);
                    snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.about_link));
                }
                snackbar.show();
                shown = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (!shown) {
            Utils.showToast(context, errorMsg, ToastType.ERROR);
        }
    }

    public static String getErrorMessage(Context context, Throwable error, boolean isMixesContent) {
        Log.e("Error", "", error);
        String errorMsg = null;
        if (context != null && error != null) {
            // Checks run in order: IllegalServerAnswer first, then network failures, then a
            // generic text with the exception message. A network failure is an IOException that is
            // not an HttpException, or a Facebook internet-disconnected error.
            if (error instanceof IllegalServerAnswer) {
                errorMsg = "Illegal server answer";
            } else if (error instanceof IOException && !(error instanceof HttpException)
                    || error instanceof FacebookException
                    && "net::ERR_INTERNET_DISCONNECTED".equals(error.getMessage())) {
                // Network failures in mixes content ask for a refresh; elsewhere the plain
                // no-connection string is used.
                int res = isMixesContent ? R.string.mixes_error_refresh_content : R.string.no_connection;
                errorMsg = context.getString(res);
            } else {
                errorMsg = "Error: " + error.getMessage();
            }
            // Logout is a side effect of building the message, whichever text was chosen.
            if (error instanceof UnauthorizedResponse) {
                logoutAndRedirect(context);
            }
        }
        return errorMsg;
    }

    public static void hideSnackbars() {
        // Every ErrorHandler$1 registered at that moment dismisses its snackbar on the main
        // thread.
        EventBus.getDefault().post(new ErrorHandler.HideSnackbarsEvent());
    }

    public static boolean handleResponseError(Context context, Response<?> response) {
        // Success is judged by the raw HTTP status. A failure shows a toast with the code and
        // message, and a 401 also logs out.
        if (response.raw().isSuccessful()) {
            // success
            return true;
        } else {
            // Without a context nothing is shown, but the failure is still reported as false.
            if (context == null) {
                return false;
            }

            String errorMsg = getResponseErrorMessage(response);
            Utils.showToast(context, errorMsg, ToastType.ERROR);
            if (response.raw().code() == 401) {
                logoutAndRedirect(context);
            }
            return false;
        }
    }

    /**
     * The server's "error" text of a failed response, or null.
     */
    public static String getErrorMessage(Response<?> response) {
        return parseServerError(response);
    }

    public static String getResponseErrorMessage(Response<?> response) {
        String error = parseServerError(response);
        // Format is the status code, a space, then the server's error text, or the HTTP reason
        // phrase when that text is empty, e.g. "404 Not Found".
        String errMsg = response.raw().code() + " " + (Utils.isEmpty(error) ? response.raw().message() : error);
        Log.e("Error", errMsg);
        return errMsg;
    }

    public static String parseServerError(Response<?> response) {
        String errorMessage;
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody == null) {
                return null;
            }
            // Reading the body consumes it, so a second call on the same response has nothing to
            // parse.
            String json = errorBody.string();
            // Expects a JSON object with a string "error" field; a missing field, other JSON or
            // any parse failure yields null.
            errorMessage = new JsonParser().parse(json).getAsJsonObject().get("error").getAsString();
        } catch (Throwable t) {
            errorMessage = null;
        }
        return errorMessage;
    }

    private static void logoutAndRedirect(Context context) {
        RestClient.logout(context);
        Intent intent = CompositionLoginActivity.createIntent(
                context, CompositionLoginActivity.From.Default, -1L, false);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP removes activities
        // above an existing login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static class HideSnackbarsEvent {
    }
}
