package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.norvenia.photolab.activities.BaseActivity$OnBackPressedListener;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.concurrent.atomic.AtomicLong;

class WebTabFragment$WebOnBackPressedListener implements ValueCallback, BaseActivity$OnBackPressedListener, Runnable {
    final WebTabFragment fragment;

    private AtomicLong lastBackPressTime;

    private long delayMs;

    WebTabFragment$WebOnBackPressedListener(WebTabFragment webTabFragment) {
        super();
        fragment = webTabFragment;
        delayMs = 200;
        lastBackPressTime = new AtomicLong(0);
    }

    @Override
    public void onReceiveValue(Object ret) {
        String value = (String) ret;
        if (lastBackPressTime.getAndSet(0) > 0
                && !"true".equalsIgnoreCase(value)) {
            this.handleBack();
        }
    }

    @Override
    @SuppressLint(value = {"NewApi"})
    public final boolean handleBackPressed(boolean isExit) {
        if (Utils.isDead(fragment) || fragment.webView == null) {
            return false;
        }

        Loader<?> loader = fragment.getLoaderManager().getLoader(fragment.getLoaderId());
        if (loader == null) {
            return false;
        }

        if (lastBackPressTime.get() > 0) return true;

        if (Utils.hasKitKat() && fragment.isWebReady()) {
            try {
                lastBackPressTime.set(SystemClock.elapsedRealtime());
                fragment.webView.evaluateJavascript("onBackPressed()", this);

                new Thread(this).start();

                return true;
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, fragment.getContext());
                e.printStackTrace();
            }
        }

        if (fragment.webView.canGoBack() && !"about:blank".equalsIgnoreCase(fragment.webView.getUrl())) {
            fragment.webView.goBack();
            return true;
        }

        return false;
    }

    // Waits for the page to answer onBackPressed() before falling back to native handling
    @Override
    public void run() {
        try {
            long startTime = SystemClock.elapsedRealtime();
            do {
                long waitTime = delayMs + startTime - SystemClock.elapsedRealtime();
                Thread.sleep(waitTime);
            } while (SystemClock.elapsedRealtime() - startTime < delayMs);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, fragment.getContext());
        }

        if (lastBackPressTime.getAndSet(0) > 0) {
            new Handler(Looper.getMainLooper()).post(new WebTabFragment$WebOnBackPressedListener$1(this));
        }
    }

    final void handleBack() {
        if (Utils.isDead(fragment) || fragment.webView == null) {
            return;
        }

        Loader<?> loader = fragment.getLoaderManager().getLoader(fragment.getLoaderId());
        if (loader == null) {
            return;
        }

        if (fragment.webView.canGoBack() && !"about:blank".equalsIgnoreCase(fragment.webView.getUrl())) {
            fragment.webView.goBack();
        } else {
            FragmentActivity activity = fragment.getActivity();
            if (!(activity instanceof ToolbarActivity)) return;
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            if (fragment != toolbarActivity.getOnBackPressedListener()) return;
            toolbarActivity.setOnBackPressedListener(null);
            toolbarActivity.onBackPressed();
            toolbarActivity.setOnBackPressedListener(fragment);
        }
    }
}
