/*
 * Purchase and subscription action processor that WebTabWebViewClient builds with the fragment,
 * the tab id as the target value and the tab key as the label. Each of the four overrides passes
 * straight to the base implementation and marks the method final.
 */
package com.norvenia.photolab.fragments;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.WebActionUriParser;

class WebTabFragment$WebTabWebViewClient$2 extends WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor {
    final WebTabFragment.WebTabWebViewClient client;

    WebTabFragment$WebTabWebViewClient$2(WebTabFragment.WebTabWebViewClient webTabWebViewClient, Fragment fragment, String targetVal, String tabLabelVal) {
        super(fragment, targetVal, tabLabelVal);
        client = webTabWebViewClient;
    }

    @Override
    public final boolean purchaseInapp(String value) {
        return super.purchaseInapp(value);
    }

    @Override
    public final boolean showPro(String source) {
        return super.showPro(source);
    }

    @Override
    public final boolean restorePurchase(String source) {
        return super.restorePurchase(source);
    }

    @Override
    public final boolean buyPro() {
        return super.buyPro();
    }
}
