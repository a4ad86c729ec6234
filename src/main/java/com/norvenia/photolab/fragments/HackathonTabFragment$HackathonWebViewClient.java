package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.WebActionUriParser$ActionProcessor;
import com.norvenia.photolab.utils.WebActionUriParser$MultiActionProcessor;

/**
 * WebView client for the hackathon tab. It combines its own action processor with the fragment's
 * shared one.
 */
class HackathonTabFragment$HackathonWebViewClient extends WebTabFragment$WebTabWebViewClient {

    private final WebActionUriParser$ActionProcessor nativeProcessor = new HackathonTabFragment$HackathonWebViewClient$1(this);
    private final WebActionUriParser$ActionProcessor multiProcessor = new WebActionUriParser$MultiActionProcessor(nativeProcessor, fragmentActionProcessor);
    final HackathonTabFragment fragment;

    HackathonTabFragment$HackathonWebViewClient(HackathonTabFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    protected final WebActionUriParser$ActionProcessor getActionProcessor() {
        return multiProcessor;
    }
}
