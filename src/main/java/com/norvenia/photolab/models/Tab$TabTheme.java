package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.Profile$Gender;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.db.ColumnIndex$Tab;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Theme;

/**
 * A null colour means the theme sets no override for that element.
 */
public class Tab$TabTheme {

        public final Integer tabBarBackground;
        public final Integer tabBarTextColor;
        public final Integer tabBarSelectedTextColor;
        public final Integer tabBarSelectedImageColor;
        public final Integer statusBarColor;
        public final Integer toolbarColor;
        public final String icon;

        Tab$TabTheme(Context context, Cursor cursor, ColumnIndex$Tab columns, int type) {
            // The gendered profile theme applies only to the profile tab, and only when supported.
            boolean supported = Settings.isProfileThemeSupported(context) && type == Tab.PROFILE;

            Profile$Gender gender = null;
            if (supported) {
                gender = Profile.getGender(context);
                // It also requires a known gender and a Facebook login that still holds a token.
                supported = gender != null && UserToken.getSocialProvider(context) == SocialProvider.Facebook && UserToken.hasToken(context);
            }

            if (supported) {
                if (gender == Profile$Gender.Female) {
                    this.icon = "http://images.example/a/t/default/ic_my_profile_female.png";
                    this.toolbarColor = Color.parseColor("#fb2ab4");
                    this.statusBarColor = Color.parseColor("#e72ab4");
                    this.tabBarBackground = Color.parseColor("#ffffff");
                    this.tabBarTextColor = Color.parseColor("#6e6e6e");
                    this.tabBarSelectedTextColor = Color.parseColor("#fb2ab4");
                    this.tabBarSelectedImageColor = Color.parseColor("#fb2ab4");
                    // Female uses a fixed palette and skips the stored theme. Every final field is
                    // already assigned before this return.
                    return;
                } else {
                    // Male changes only the icon. Colours still come from the stored theme below.
                    this.icon = "http://images.example/a/t/default/ic_my_profile_male.png";
                }
            } else {
                this.icon = cursor.getString(columns.icon);
            }

            Theme theme;
            // Malformed or missing theme JSON leaves every colour null instead of failing the
            // constructor.
            try {
                String json = cursor.getString(columns.theme);
                theme = (json != null) ? Helper.getGson().a(json, Theme.class) : null;
            } catch (Throwable e) {
                e.printStackTrace();
                theme = null;
            }

            this.toolbarColor = theme == null ? null : Theme.safeParseColor(theme.toolbarColor);
            // stickers tab uses a fixed translucent black status bar
            this.statusBarColor = type == Tab.WHATSAPP_STICKER ? Integer.valueOf(0x26000000)
                    : theme == null ? null : Theme.safeParseColor(theme.statusBarColor);
            this.tabBarBackground = theme == null ? null : Theme.safeParseColor(theme.tabBarBackground);
            this.tabBarTextColor = theme == null ? null : Theme.safeParseColor(theme.tabBarTextColor);
            this.tabBarSelectedTextColor = theme == null ? null : Theme.safeParseColor(theme.tabBarSelectedTextColor);
            this.tabBarSelectedImageColor = theme == null ? null : Theme.safeParseColor(theme.tabBarSelectedImageColor);
        }
    }
