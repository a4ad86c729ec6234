package com.norvenia.photolab.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.AdChoicesParent;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one card view per native ad for NativeAdScrollView and unregisters the ad when its card
 * is destroyed.
 */
public class AdScrollHolder$NativeAdScrollViewProvider implements NativeAdScrollView.AdViewProvider {
    private LayoutInflater inflater;
    private final Drawable adChoicesBackground;
    private String defaultButtonText;
    private final boolean isListItem;
    int cardWidth;

    public AdScrollHolder$NativeAdScrollViewProvider(Context context, boolean isListItem) {
        inflater = LayoutInflater.from(context);
        adChoicesBackground = ContextCompat.a(context, R.drawable.templ_groups_ad_choices_bg);
        final Resources resources = context.getResources();
        defaultButtonText = resources.getString(R.string.ad_button);
        this.isListItem = isListItem;
        // Derived from screen width: a 1080 px screen gives 1080 / 1.9138756 ≈ 564.3, minus the
        // corner radius dimension, truncated to int.
        cardWidth = (int) (((double) Utils.getScreenSize(context).x) / 1.9138756 - resources.getDimension(R.dimen.group_card_corner_radius));
    }

    @Override
    public View createView(NativeAd nativeAd, int position) {
        // The layout depends on isListItem. With a null parent, layout params come later from the
        // wrapping container.
        View rootView = inflater.inflate(isListItem
                ? R.layout.templ_ad_list_item
                : R.layout.templ_groups_ad_list_item, null, false);
        AdChoicesParent adChoicesParent = rootView.findViewById(R.id.ad_choices_parent);
        TextView descriptionView = rootView.findViewById(android.R.id.text2);
        MediaView mediaView = rootView.findViewById(android.R.id.icon2);
        Button btnAction = rootView.findViewById(android.R.id.button1);

        // Clears any AdChoices view the inflated layout already holds, so only one is present.
        if (adChoicesParent.getChildCount() > 0) {
            adChoicesParent.removeAllViews();
        }
        AdChoicesView adChoicesView = new AdChoicesView(rootView.getContext(), nativeAd, true);
        adChoicesView.setBackground(adChoicesBackground);
        adChoicesParent.addView(adChoicesView);
        adChoicesParent.setAdView(rootView, nativeAd);

        String adBody = nativeAd.getAdBodyText();
        // Falls back to the headline when the body is null or empty. The button text falls back to
        // the string resource the same way.
        descriptionView.setText(TextUtils.isEmpty(adBody) ? nativeAd.getAdHeadline() : adBody);
        String adButton = nativeAd.getAdCallToAction();
        btnAction.setText(TextUtils.isEmpty(adButton) ? defaultButtonText : adButton);

        List<View> nativeAdViews = new ArrayList<>();
        nativeAdViews.add(btnAction);
        // Only the action button is registered as a clickable view, alongside the root and media
        // view.
        nativeAd.registerViewForInteraction(rootView, mediaView, nativeAdViews);

        // The measuring wrapper gives every card the same height.
        FrameLayout container = new AdScrollHolder$NativeAdScrollViewProvider$1(this, inflater.getContext());

        container.addView(rootView);
        container.setClipChildren(false);
        return container;
    }

    @Override
    public void destroyView(NativeAd nativeAd, View view) {
        nativeAd.unregisterView();
    }
}
