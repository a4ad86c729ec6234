package com.norvenia.photo.opeapi.retrofit;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Answer of getresult: status InProgress while the task runs, then OK with result_url (and
 * face_points "(id,x,y);..." when the call asked for them), or an err_code.
 */
public class ProcessResult extends ProcessQueueResult {

    private String resultUrl;
    private String facePoints;

    public Uri getResultUrl() {
        return TextUtils.isEmpty(resultUrl) ? null : Uri.parse(resultUrl);
    }

    public String getFacePoints() {
        return facePoints;
    }

    @Override
    void setField(String name, String text) {
        switch (name) {
            case "result_url":
                resultUrl = text;
                break;
            case "face_points":
                facePoints = text;
                break;
            default:
                super.setField(name, text);
        }
    }
}
