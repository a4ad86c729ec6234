/*
 * Turns a tab's options into a pair of image URL and team name for the hackathon tab. The team
 * saved for the user is preferred when the options have a URL for it; otherwise the options' own
 * team is used.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import androidx.core.util.Pair;

import com.norvenia.photolab.fragments.HackathonTabFragment;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.utils.Utils;

public class HackathonTabLoader extends TabOptionsLoader {
    public final static String TAG = Utils.getShortTag(HackathonTabLoader.class);

    public HackathonTabLoader(Context context, int tabId) {
        super(context, tabId);
    }

    @Override
    protected final Object parseOptions(Content.Screen.Options options) {
        // Returning null signals that there are no usable options.
        if (options == null || options.urls == null) return null;
        String team = HackathonTabFragment.getSavedTeam(getContext());
        // Example: if the saved team is not a key, options.team is used instead. If that team has
        // no entry either, the pair holds a null URL.
        if (!options.urls.containsKey(team)) team = options.team;
        return new Pair<>(options.urls.get(team), team);
    }
}
