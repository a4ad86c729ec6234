// Stand-in for InstagramHelper (com.steelkiwi:instagramhelper), which no registry serves; its settings for the
// Instagram sign-in, and the signed-in user as the login stored it. Its fields and the builder's keep the minified
// names the project uses.
package com.steelkiwi.instagramhelper;

import android.content.Context;

import com.steelkiwi.instagramhelper.model.InstagramUser;
import com.steelkiwi.instagramhelper.utils.InstagramSharedPrefUtils;

public class InstagramHelper {
    /** Client id. */
    public final String a;
    /** Redirect url. */
    public final String b;
    /** Scope. */
    public final String c;

    public InstagramHelper(String clientId, String redirectUrl, String scope, byte unused) {
        this.a = clientId;
        this.b = redirectUrl;
        this.c = scope;
    }

    /** The user the last login stored (with null data when none is stored). */
    public static InstagramUser getInstagramUser(Context context) {
        return new InstagramUser(InstagramSharedPrefUtils.a(context));
    }

    public static class Builder {
        /** Client id. */
        public String a;
        /** Redirect url. */
        public String b;
        /** Scope. */
        public String c;
    }
}
