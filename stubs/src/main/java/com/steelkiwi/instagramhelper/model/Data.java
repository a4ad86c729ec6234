// Stand-in for InstagramHelper (com.steelkiwi:instagramhelper), which no registry serves; one Instagram user's
// profile.
package com.steelkiwi.instagramhelper.model;

public class Data {
    /** Id. */
    public String a;
    /** User name. */
    public String c;
    /** Counts. */
    public Counts g;
}
