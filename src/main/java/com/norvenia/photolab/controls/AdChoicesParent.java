/*
 * Frame layout around a native ad that opens the ad's AdChoices link in a browser when it is
 * touched twice within a short window. setAdView must be called first; until then, touches pass
 * through.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;

public class AdChoicesParent extends FrameLayout {

    private View view;
    private NativeAd nativeAd;

    /**
     * Time of the tap that opened the current window. It starts at 0, so the first tap always
     * starts a window.
     */
    private long lastClickTime;

    public AdChoicesParent(Context context) {
        super(context);
    }

    public AdChoicesParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdChoicesParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AdChoicesParent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void setAdView(View view, NativeAd nativeAd) {
        this.view = view;
        this.nativeAd = nativeAd;
    }

    // A second touch shortly after the first opens the AdChoices link
    @Override
    public boolean onInterceptTouchEvent(MotionEvent vent) {
        View view;
        NativeAd nativeAd;
        if ((view = this.view) != null
                && (nativeAd = this.nativeAd) != null
                && vent.getAction() == MotionEvent.ACTION_DOWN
                && getChildCount() > 0) {
            long current = System.currentTimeMillis();
            // Example: a tap at 0 ms records 0. One at 2000 ms is inside 3650 ms and opens the
            // link. One at 5000 ms starts a new window, since opening the link never updates
            // lastClickTime.
            if (current - lastClickTime < 3650L) {
                ViewParent parent = view.getParent();
                if(parent instanceof View) {
                    try {
                        Intent browserIntent = new Intent();
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

                        Uri uri = Uri.parse(nativeAd.getAdChoicesLinkUrl());
                        browserIntent.setData(uri);

                        // Started from the ad view's parent context. On any failure the event
                        // falls through to normal handling instead.
                        Context context = ((View) parent).getContext();
                        context.startActivity(browserIntent);
                        // Returning true takes the gesture from the children, so the ad itself
                        // does not see the tap.
                        return true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                lastClickTime = current;
            }
        }

        return super.onInterceptTouchEvent(vent);
    }
}
