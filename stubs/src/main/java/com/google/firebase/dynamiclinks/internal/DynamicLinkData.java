// Stand-in for Firebase Dynamic Links' DynamicLinkData (com.google.firebase:firebase-dynamic-links): the data of
// one dynamic link; the field keeps the minified name the project reads.
package com.google.firebase.dynamiclinks.internal;

public class DynamicLinkData {
    /** The deep link. */
    public final String a;

    public DynamicLinkData(String deepLink) {
        this.a = deepLink;
    }
}
