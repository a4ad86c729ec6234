/*
 * Click handler for the promo button. It logs a banner click with the tab's content id, then picks
 * one action from the loaded promo model: an in-app purchase, opening or installing another app,
 * or viewing a URL.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.loaders.PromoLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class PromoFragment$2 implements View.OnClickListener {
  final PromoFragment fragment;
  final PromoLoader.PromoModel model;

  PromoFragment$2(PromoFragment fragment, PromoLoader.PromoModel model) {
    this.fragment = fragment;
    this.model = model;
  }

  @Override
  public void onClick(View it) {
    if (Utils.isDead(fragment))
      return;

    Activity context = fragment.getActivity();
    // The id comes from the fragment's "content_id" argument, falling back to the static
    // PromoFragment.tabId when there are no arguments or no such key.
    AnalyticsEvent.bannerClick(context, "house_ad_tab", Integer.toString(fragment.getArguments() != null
        ? fragment.getArguments().getInt("content_id", PromoFragment.tabId) : PromoFragment.tabId), null, null);

    try {
      Intent promoIntent;
      // A non-empty sku wins only while the Go Pro in-app setting is on; otherwise the package
      // name is tried, then the url.
      if (!Utils.isEmpty((CharSequence) model.sku) && Settings.isGoProInAppEnable(context)) {
        if (context instanceof BaseActivity)
          ((BaseActivity) context).purchaseGoPro(model.sku, null, "proeffect");

      } else if (!Utils.isEmpty(model.packageName)) {
        AnalyticsEvent.promoAppClick(context, "banner_house_tab");
        promoIntent = context.getPackageManager().getLaunchIntentForPackage(model.packageName);
        // A null launch intent, meaning the app is missing or has no launcher entry, falls back to
        // the store page intent.
        if (promoIntent == null) {
          promoIntent = BuildConfig.MARKET.getMarketIntent(context, model.packageName, "banner", "house_tab");
        }

        fragment.startActivity(promoIntent);

      } else {
        fragment.startActivity(new Intent("android.intent.action.VIEW", Utils.toUri(model.url)));
      }
    } catch (Throwable th) {
      // Any failure, such as no activity being able to handle the intent, is only logged.
      Log.e(PromoFragment.logTag, "house_tab click", th);
    }

  }
}
