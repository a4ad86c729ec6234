/*
 * Resolves a tab's options to the URL a web tab should open, and gives null when the screen has no
 * options.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.models.config.Content;

public class WebTabLoader extends TabOptionsLoader<String> {

    public WebTabLoader(Context context, int tabId) {
        super(context, tabId);
    }

    @Override
    protected final String parseOptions(Content.Screen.Options options) {
        return options == null ? null : options.url;
    }

}
