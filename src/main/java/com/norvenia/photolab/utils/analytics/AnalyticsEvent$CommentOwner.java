package com.norvenia.photolab.utils.analytics;

import android.content.Context;

import com.norvenia.photolab.client.Profile;

/**
 * Role of the user acting on a comment; value is sent as "owner".
 */
public enum AnalyticsEvent$CommentOwner {
        CommentAuthor("comment"),
        ComboAuthor("combo"),
        User("user"),
        Description("description");

        public final String value;

        AnalyticsEvent$CommentOwner(String v) {
            value = v;
        }

        /**
         * description wins over everything else. With no context, or no logged-in user (id -1),
         * the result is User. A user who wrote both the comment and the combo gets CommentAuthor.
         */
        public static AnalyticsEvent$CommentOwner get(Context context, int authorId, int comboAuthorId, boolean description) {
            if(description) return AnalyticsEvent$CommentOwner.Description;

            int userId = context != null ? Profile.getUserId(context) : -1;
            if (userId != -1) {
                if (userId == authorId) return AnalyticsEvent$CommentOwner.CommentAuthor;
                else if (userId == comboAuthorId) return AnalyticsEvent$CommentOwner.ComboAuthor;
                else return AnalyticsEvent$CommentOwner.User;
            } else {
                return AnalyticsEvent$CommentOwner.User;
            }
        }
    }
