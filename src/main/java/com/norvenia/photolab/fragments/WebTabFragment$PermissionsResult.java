package com.norvenia.photolab.fragments;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.utils.Utils;

import java.util.Set;

public class WebTabFragment$PermissionsResult {

    @SerializedName("result")
    public String result;

    @SerializedName("granted")
    public String granted;

    @SerializedName("declined")
    public String declined;

    public WebTabFragment$PermissionsResult() {
    }

    public WebTabFragment$PermissionsResult(AccessToken accessToken) {
        if (accessToken == null || accessToken.d() || Utils.isEmpty(accessToken.e)) {
            result = "";
            return;
        }

        result = accessToken.e;

        Set<String> grantedSet = accessToken.b;
        Set<String> declinedSet = accessToken.c;

        granted = Utils.isEmptyCollection(grantedSet) ? "" : TextUtils.join(",", grantedSet);
        declined = Utils.isEmptyCollection(declinedSet) ? "" : TextUtils.join(",", declinedSet);
    }
}
