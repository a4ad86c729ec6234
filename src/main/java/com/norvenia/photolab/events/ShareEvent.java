package com.norvenia.photolab.events;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * A share for the session is ready: the local image (and video) and the chosen target.
 */
public class ShareEvent extends BaseEvent {

    public final Uri uri;
    public final Uri videoUri;
    public final Intent intent;
    public final ResolveInfo resolveInfo;

    public ShareEvent(double sessionId, Uri uri, Uri videoUri, Intent intent, ResolveInfo resolveInfo) {
        super(sessionId);
        this.uri = uri;
        this.videoUri = videoUri;
        this.intent = intent;
        this.resolveInfo = resolveInfo;
    }
}
