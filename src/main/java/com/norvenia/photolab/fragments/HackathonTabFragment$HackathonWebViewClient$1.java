/*
 * Handles action URIs raised by the hackathon web page. nativeShare is processed here, and three
 * other actions are passed to the client's actionProcessor. Any other action returns false, which
 * lets the MultiActionProcessor in HackathonWebViewClient try its next processor.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;

import com.google.gson.Gson;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;

import java.util.HashMap;
import java.util.Set;

class HackathonTabFragment$HackathonWebViewClient$1 implements WebActionUriParser.ActionProcessor {
    final HackathonTabFragment.HackathonWebViewClient client;

    HackathonTabFragment$HackathonWebViewClient$1(HackathonTabFragment.HackathonWebViewClient client) {
        this.client = client;
    }

    @Override
    public final boolean process(String action, Uri uri) {
        switch (action) {
            case "nativeShare":
                if (Utils.isDead(client.fragment)) {
                    return false;
                }
                // func names the page's JavaScript callback, and a share without it is refused.
                String callback = uri.getQueryParameter("func");
                if (Utils.isEmpty(callback)) {
                    new StringBuilder("missing callback function: ").append(uri);
                    return false;
                }
                HashMap<String, String> postParams = new HashMap<>();
                final Set<String> names = uri.getQueryParameterNames();
                for (String name : names) {
                    // Only og_ and lp_ parameters go into the payload. For example,
                    // og_title=A&x=1&lp_src=b gives {"og_title":"A","lp_src":"b"}, plus team when
                    // it is known.
                    if (name != null && (name.startsWith("og_") || name.startsWith("lp_"))) {
                        postParams.put(name, uri.getQueryParameter(name));
                    }
                }
                if (client.fragment.mTeam != null) {
                    postParams.put("team", client.fragment.mTeam);
                }
                // This JSON identifies the share, because startFinish and the share event handlers
                // compare it with mShareParamsJson.
                final String paramsJson = new Gson().toJson(postParams);
                ErrorHandler.dismiss();
                // The share uri is passed as null, so startFinish starts HackathonShareService
                // unless a uri is already known for the same params.
                client.fragment.startFinish(callback, paramsJson, null,
                        uri.getQueryParameter("og_title"),
                        uri.getQueryParameter("og_description"),
                        null);
                return true;
            case "nativePhotoSelect":
            case "nativeFacebookPerms":
            case "openblank":
                return client.actionProcessor.process(action, uri);
            default:
                return false;
        }
    }
}
