/*
 * Base web client that funnels request, HTTP and SSL errors into one abstract onWebError call with
 * a URL, an optional numeric code and a description. Each override first calls the superclass,
 * then extracts what its callback offers. The URL and code are null where the callback carries
 * neither.
 */
package com.norvenia.photolab.controls;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.norvenia.photolab.utils.Utils;

public abstract class ErrorWrapperWebViewClient extends FaviconWebViewClient {

    /**
     * Legacy error callback; on Marshmallow and later errors are reported by
     * {@link #onReceivedError(WebView, WebResourceRequest, WebResourceError)} instead.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // From Marshmallow on, the request-based overload below reports errors, so returning here
        // keeps one failure from being reported twice.
        if (Utils.isMarshmallowPlus()) return;

        onWebError(failingUrl, errorCode, description);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        Integer errorCode = null;
        String errorDescription = "WebError";
        // Without an error object, or before Marshmallow, the code stays null and the description
        // stays "WebError"; a null description from the error becomes null.
        if (error != null && Utils.isMarshmallowPlus()) {
            errorCode = error.getErrorCode();
            CharSequence description = error.getDescription();
            errorDescription = description != null
                    ? String.valueOf(description)
                    : null;
        }

        onWebError(requestUrl(request), errorCode, errorDescription);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);

        Integer errorCode = null;
        String errorDescription = "HttpError";
        if (response != null && Utils.isLollipopPlus()) {
            // For example, a 404 response gives code 404 and the server's reason phrase as the
            // description.
            errorCode = response.getStatusCode();
            errorDescription = response.getReasonPhrase();
        }

        onWebError(requestUrl(request), errorCode, errorDescription);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        String errorDescription = (error != null)
                ? error.toString()
                : "SslError";
        // The SSL callback gives no URL or numeric code, only the error's text.
        onWebError(null, null, errorDescription);
    }

    /**
     * Returns null when the request or its URL is null.
     */
    private static String requestUrl(WebResourceRequest request) {
        if (request != null) {
            Uri uri = request.getUrl();
            if (uri != null) {
                return uri.toString();
            }
        }
        return null;
    }

    protected abstract void onWebError(String url, Integer errorCode, String errorDescription);
}
