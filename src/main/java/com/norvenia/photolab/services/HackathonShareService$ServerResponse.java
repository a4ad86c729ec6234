package com.norvenia.photolab.services;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the share response. Both fields must be non-empty for the request to succeed.
 */
class HackathonShareService$ServerResponse {
    @SerializedName("url")
    public String url;

    @SerializedName("uuid")
    public String uuid;

    private HackathonShareService$ServerResponse() {
    }
}
