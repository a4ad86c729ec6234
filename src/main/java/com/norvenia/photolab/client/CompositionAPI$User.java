package com.norvenia.photolab.client;

import com.norvenia.photolab.utils.Utils;

public class CompositionAPI$User {

    public int uid;

    public String firstName;

    public String lastName;

    public String longPrintName;

    public String shortPrintName;

    /**
     * Cached once computed. No first name gives name. No last name gives the first name. Otherwise
     * the first name is followed by the last initial, e.g. "Ann" and "Bell" give "Ann B.".
     */
    public String getShortPrintName() {
        // A value that is already set, including one deserialized from the server, is returned as
        // is.
        if (this.shortPrintName == null) {
            this.shortPrintName = Utils.isTextEmpty(firstName)
                    ? this.name
                    : Utils.isTextEmpty(lastName) ? this.firstName : this.firstName + " " + this.lastName.substring(0, 1) + ".";
        }
        return shortPrintName;
    }

    /**
     * Same rules as getShortPrintName, but with the full last name.
     */
    public String getLongPrintName() {
        if (this.longPrintName == null) {
            this.longPrintName = Utils.isTextEmpty(firstName)
                    ? this.name
                    : Utils.isTextEmpty(lastName) ? this.firstName : this.firstName + " " + this.lastName;
        }
        return longPrintName;
    }

    public String name;

    public String profilePicture;

    public boolean communityEffects;

    public int likes;

    public int following;

    public int followers;

    public boolean isNew;

    /**
     * Checked in priority order fb, ig, gl. fb needs an id or username, ig a username, gl an id.
     * Returns a typed copy, or null if none qualifies.
     */
    public CompositionAPI$SocialItem getValidSocialItem() {
        if (social != null && social.fb != null
                && (!Utils.isTextEmpty(this.social.fb.id) || !Utils.isTextEmpty(this.social.fb.username))) {
            return new CompositionAPI$SocialItem(this.social.fb, CompositionAPI$SocialItem$Type.FB);
        } else if (social != null && social.ig != null && !Utils.isTextEmpty(this.social.ig.username)) {
            return new CompositionAPI$SocialItem(this.social.ig, CompositionAPI$SocialItem$Type.IG);
        } else if (social != null && social.gl != null && !Utils.isTextEmpty(this.social.gl.id)) {
            return new CompositionAPI$SocialItem(this.social.gl, CompositionAPI$SocialItem$Type.GOOGLE);
        } else {
            return null;
        }
    }

    /**
     * Only a positive uid counts as valid.
     */
    public boolean isValid() {
        return this.uid > 0;
    }

    public CompositionAPI$Me me;

    public CompositionAPI$Social social;

    public String shareUrl;

    public boolean isMeOwner() {
        return this.me != null && this.me.isOwner;
    }

    public boolean isMeFollowed() {
        return this.me != null && this.me.isFollowed;
    }

    public boolean isMeFollowing() {
        return this.me != null && this.me.isFollowing;
    }

}
