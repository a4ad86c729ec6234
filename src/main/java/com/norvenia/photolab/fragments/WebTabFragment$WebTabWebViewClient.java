package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.loader.content.Loader;

import com.norvenia.photolab.controls.ErrorWrapperWebViewClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.WebActionUriParser$ActionProcessor;
import com.norvenia.photolab.utils.WebActionUriParser$MultiActionProcessor;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class WebTabFragment$WebTabWebViewClient extends ErrorWrapperWebViewClient {
    protected final WebActionUriParser$ActionProcessor actionProcessor;

    protected final WebActionUriParser$ActionProcessor fragmentActionProcessor;

    protected final WebActionUriParser$ActionProcessor multiActionProcessor;
    final WebTabFragment fragment;

    boolean pageLoaded;

    protected WebTabFragment$WebTabWebViewClient(WebTabFragment webTabFragment) {
        super();
        fragment = webTabFragment;
        actionProcessor = new WebTabFragment$WebTabWebViewClient$1(this);
        fragmentActionProcessor = new WebTabFragment$WebTabWebViewClient$2(this, fragment, String.valueOf(fragment.tabId), fragment.tabKey);
        multiActionProcessor = new WebActionUriParser$MultiActionProcessor(
                actionProcessor, fragmentActionProcessor);
    }

    protected WebActionUriParser$ActionProcessor getActionProcessor() {
        return multiActionProcessor;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (WebActionUriParser.isCallbackUrl(url)) {
            WebActionUriParser.dispatchUrl(url, getActionProcessor());
            return true;
        } else if (Utils.isDead(fragment)) {
            return false;
        }
        fragment.mCurrentUrl = url;
        pageLoaded = false;

        url = resolveUrl(fragment.getContext(), url);
        if (Utils.isEmpty(url)) return false;

        view.loadUrl(url);

        return true;
    }

    @Override
    @TargetApi(value = 21)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) return false;

        Uri uri = request.getUrl();
        if (Utils.isEmptyUri(uri)) {
            return false;
        }

        if (WebActionUriParser.isCallbackUri(uri)) {
            WebActionUriParser.dispatch(uri, getActionProcessor());
            return true;
        } else if (Utils.isDead(fragment)) {
            return false;
        }
        fragment.mCurrentUrl = uri.toString();
        pageLoaded = false;

        uri = resolveUri(fragment.getContext(), uri);
        if (Utils.isEmptyUri(uri)) return false;

        view.loadUrl(uri.toString());

        return true;
    }

    protected static String resolveUrl(Context context, String url) {
        Uri uri = null;
        try {
            uri = resolveUri(context, Uri.parse(url));
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
        if (Utils.isEmptyUri(uri)) return null;
        return uri.toString();
    }

    private static Uri resolveUri(Context context, Uri uri) {
        if (Utils.isEmptyUri(uri)) return null;
        return AnalyticsDeviceInfo.get(context).buildUri(context, uri);
    }

    @Override
    public final void onWebError(String url, Integer errorCode, String errMsg) {
        String err = errMsg + ", url: " + url;
        HttpException exception = new HttpException(errorCode, err);
        AnalyticsUtils.logException(exception, fragment.getContext());
        WebTabFragment.handleError(fragment, exception);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Utils.isDead(fragment)) return;
        pageLoaded = true;

        WebTabFragment.runPendingJavascript(fragment);

        if (fragment.mClearHistory && fragment.webView != null) {
            fragment.mClearHistory = false;
            fragment.webView.clearHistory();
        }

        if (fragment.swipeRefreshLayout != null) {
            if (!"about:blank".equalsIgnoreCase(url)) {
                Loader<?> loader = fragment.getLoaderManager().getLoader(fragment.getLoaderId());
                if (loader != null) {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                    fragment.swipeRefreshLayout.setEnabled(false);
                }
            }
        }
    }
}
