/*
 * Builds the view for a loaded Facebook native ad. It inflates R.layout.rect_ad, adds an AdChoices
 * view, and fills in the headline, social context and call-to-action text. It then registers the
 * view with the ad for click and impression handling, passing only the headline and the button as
 * clickable views.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.AdChoicesParent;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FbNativeRectAdHolder {

    private static final String logTag = Utils.getTag(FbNativeRectAdHolder.class);

    static View createView(NativeAd ad, LayoutInflater inflater, ViewGroup parent) {
        Context context = inflater.getContext();

        // attachToRoot is false because the caller adds the view itself; the parent, which may be
        // null, only supplies layout params.
        ViewGroup adView = (ViewGroup) inflater.inflate(R.layout.rect_ad, parent, false);

        AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
        AdChoicesParent adChoicesParent = adView.findViewById(R.id.ad_choices_parent);
        adChoicesParent.addView(adChoicesView);
        // The AdChoices container is given the whole ad view together with the ad.
        adChoicesParent.setAdView(adView, ad);

        MediaView media = adView.findViewById(android.R.id.primary);

        AdIconView icon = adView.findViewById(android.R.id.icon);

        TextView title = adView.findViewById(android.R.id.text1);
        title.setText(ad.getAdHeadline());

        TextView context1 = adView.findViewById(android.R.id.summary);
        context1.setText(ad.getAdSocialContext());

        Button action = adView.findViewById(android.R.id.button1);
        CharSequence text = ad.getAdCallToAction();
        // A null call-to-action falls back to the app's own button label.
        action.setText(text == null ? context.getText(R.string.ad_button) : text);

        List<View> clickables = new ArrayList<>();
        clickables.add(title);
        clickables.add(action);

        // The media and icon views are passed so the SDK can fill them itself.
        ad.registerViewForInteraction(adView, media, icon, clickables);

        return adView;
    }

}
