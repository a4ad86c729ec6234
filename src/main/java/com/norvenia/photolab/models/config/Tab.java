/*
 * Gson-mapped tab configuration whose six color strings feed Theme; getThemeJson serializes them
 * as a Theme, or yields null when none parses as a color.
 */
package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Tab {
    public int id;

    public String legacyId;

    public String icon;

    public LocalizedString title;

    /**
     * The JSON key is "color", not the field name.
     */
    @SerializedName(value = "color")
    public String toolbarColor;
    public String statusBarColor;
    public String tabBarBackground;
    public String tabBarTextColor;
    public String tabBarSelectedTextColor;
    public String tabBarSelectedImageColor;

    public Sort sort;

    public ArrayList<Content> content;

    public String getThemeJson() {
        Theme theme = Theme.getTheme(this);
        return (theme == null) ? null : Helper.getGson().toJson(theme);
    }

}
