// Stand-in for InstagramHelper (com.steelkiwi:instagramhelper), which no registry serves; one Instagram user's
// counts.
package com.steelkiwi.instagramhelper.model;

public class Counts {
    /** Media. */
    public Integer a;
    /** Follows. */
    public Integer b;
    /** Followed by. */
    public Integer c;
}
