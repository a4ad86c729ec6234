// Stand-in for InstagramHelper (com.steelkiwi:instagramhelper), which no registry serves; the signed-in user.
package com.steelkiwi.instagramhelper.model;

public class InstagramUser {
    /** The user's data. */
    public final Data a;

    public InstagramUser(Data data) {
        this.a = data;
    }
}
