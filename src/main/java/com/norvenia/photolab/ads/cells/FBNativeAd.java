/*
 * Adapts a Facebook Audience Network NativeAd to INativeAd. createView picks a layout from the
 * cell layout and the placement id, fills the headline and call-to-action, puts the AdChoices icon
 * into an AdChoicesParent, paints a FrameDrawable behind one view and registers the view with the
 * SDK for interaction. FrameDrawable reads getAspectRatio when it is built, so the cover image
 * size is read during createView.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.controls.AdChoicesParent;

import java.util.ArrayList;
import java.util.List;

public class FBNativeAd implements INativeAd {

    private final NativeAd nativeAd;

    public FBNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container, AdCellHolder.Layout layout) {
        View view;
        // PORTRAIT uses the groups template; every other layout value takes the else branch.
        if (layout == AdCellHolder.Layout.PORTRAIT) {
            Context context = inflater.getContext();
            view = inflater.inflate(R.layout.templ_groups_ad, container, false);

            AdChoicesParent choicesParent = view.findViewById(R.id.ad_choices_parent);
            MediaView mediaView = view.findViewById(android.R.id.primary);
            TextView headline = view.findViewById(android.R.id.text1);
            TextView buttonLabel = view.findViewById(android.R.id.text2);
            TextView text = view.findViewById(android.R.id.title);

            // With inverse false, the bottom band's non-zero color sits at the bottom edge of the
            // band.
            Drawable background = new FrameDrawable(context, this, false);
            ViewCompat.setBackground(buttonLabel, background);

            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            choicesParent.addView(adChoicesView);
            choicesParent.setAdView(view, nativeAd);

            headline.setText(nativeAd.getAdHeadline());
            String callToAction = nativeAd.getAdCallToAction();
            // A null or empty call-to-action falls back to the ad_button string.
            if (TextUtils.isEmpty(callToAction)) {
                callToAction = context.getResources().getString(R.string.ad_button);
            }
            // Sentence-cases text longer than one character, e.g. "INSTALL NOW" becomes "Install
            // now"; a single character is kept as is.
            if (callToAction.length() > 1) {
                callToAction = Character.toUpperCase(callToAction.charAt(0)) +
                        callToAction.substring(1).toLowerCase();
            }
            // The call-to-action goes into the title view, while the view named buttonLabel only
            // gets the frame background.
            text.setText(callToAction);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(text);
            // Only the call-to-action view is passed as clickable, beside the root and media view.
            nativeAd.registerViewForInteraction(view, mediaView, clickableViews);
        } else {
            // A placement id equal to the literal "YOUR_FB_PLACEMENT_ID" selects redesign2 and
            // keeps its typeface; any other id uses redesign1 with sans-serif.
            boolean fallbackFB = "YOUR_FB_PLACEMENT_ID".equals(nativeAd.getPlacementId());

            Context context = inflater.getContext();

            view = (ViewGroup)inflater.inflate(fallbackFB
                    ? R.layout.templ_ad_redesign2
                    : R.layout.templ_ad_redesign1, container, false);

            // With inverse true, the bottom band's non-zero color sits at the top of that band.
            ViewCompat.setBackground(view.findViewById(android.R.id.background), new FrameDrawable(context, this, true));

            // Add AdChoices icon
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            AdChoicesParent choicesParent = view.findViewById(R.id.ad_choices_parent);
            choicesParent.addView(adChoicesView);
            choicesParent.setAdView(view, nativeAd);

            MediaView mediaView = view.findViewById(android.R.id.primary);
            TextView headline = view.findViewById(android.R.id.text1);
            headline.setText(nativeAd.getAdHeadline());
            TextView callToAction = view.findViewById(android.R.id.button1);
            if (!fallbackFB) {
                callToAction.setTypeface(Typeface.SANS_SERIF);
            }
            CharSequence nativeAdCallToAction = nativeAd.getAdCallToAction();
            // Only null falls back to ad_button here; an empty string is shown as it is, and no
            // case change is applied.
            callToAction.setText(nativeAdCallToAction != null ? nativeAdCallToAction :
                    context.getText(R.string.ad_button));
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(headline);
            clickableViews.add(callToAction);
            nativeAd.registerViewForInteraction(view, mediaView, clickableViews);
        }
        return view;
    }

    /**
     * Does nothing for this ad; all binding happens in createView.
     */
    @Override
    public final void onViewAttached(Context context, View view) {
    }

    @Override
    public final void unregisterView() {
        nativeAd.unregisterView();
    }

    @Override
    public final void destroy() {
        nativeAd.destroy();
    }

    @Override
    public final float getAspectRatio() {
        // Uses the cover image's width divided by its height, but never less than 1.9110321f; a
        // missing cover or a zero side returns that floor. E.g. 1000x500 gives 2.0, while 1200x628
        // (about 1.9108) gives 1.9110321f.
        if (nativeAd.getAdCoverImage() != null && nativeAd.getAdCoverImage().getWidth() > 0 && nativeAd.getAdCoverImage().getHeight() > 0) {
            return Math.max(nativeAd.getAdCoverImage().getWidth() / (float) nativeAd.getAdCoverImage().getHeight(), 1.9110321f);
        }
        return 1.9110321f;
    }
}
