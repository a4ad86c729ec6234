/*
 * A WebViewClient that answers requests ending in /favicon.ico with the favicon.ico asset, through
 * both the URL-string callback and the WebResourceRequest callback. Returning null lets WebView
 * load every other request normally.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvenia.photolab.utils.Utils;

import java.io.BufferedInputStream;

/**
 * Serves the favicon from the app assets.
 */
public class FaviconWebViewClient extends WebViewClient {

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        if (!Utils.isEmpty(url) && url.endsWith("/favicon.ico")) {
            if(view != null){
                WebResourceResponse response = loadFavicon(view.getContext());
                if(response != null){
                    return response;
                }
            }
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // On API 21 and up, main-frame requests pass through; below that isForMainFrame is not
        // called. Only the path is matched, never the query.
        if (request != null && (!Utils.isApi21OrHigher() || !request.isForMainFrame())) {
            final Uri uri = request.getUrl();
            if (uri != null) {
                final String path = uri.getPath();
                if (path != null && path.endsWith("/favicon.ico")) {
                    if(view != null){
                        WebResourceResponse response = loadFavicon(view.getContext());
                        if(response != null){
                            return response;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Any failure opening the asset yields null, so the request falls back to a normal load. The
     * open stream is handed to WebView inside a response declared as image/png with no encoding.
     */
    private static WebResourceResponse loadFavicon(Context context) {
        BufferedInputStream stream;
        try {
            stream = new BufferedInputStream(context.getAssets().open("favicon.ico"));
        } catch (Throwable ignored) {
            return null;
        }
        return new WebResourceResponse("image/png", null, stream);
    }

}
