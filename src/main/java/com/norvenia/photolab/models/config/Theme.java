/*
 * Carries the six color strings of a Tab. getTheme builds a Theme only when at least one of them
 * parses as an Android color. safeParseColor turns any parse failure into null.
 */
package com.norvenia.photolab.models.config;

import android.graphics.Color;

import com.norvenia.photolab.utils.Utils;

public class Theme {
    public String toolbarColor;
    public String statusBarColor;
    public String tabBarBackground;
    public String tabBarTextColor;
    public String tabBarSelectedTextColor;
    public String tabBarSelectedImageColor;

    public Theme() {

    }

    private Theme(Tab tab) {
        super();
        this.toolbarColor = tab.toolbarColor;
        this.statusBarColor = tab.statusBarColor;
        this.tabBarBackground = tab.tabBarBackground;
        this.tabBarTextColor = tab.tabBarTextColor;
        this.tabBarSelectedTextColor = tab.tabBarSelectedTextColor;
        this.tabBarSelectedImageColor = tab.tabBarSelectedImageColor;
    }

    /**
     * All six strings are copied unchanged, including ones that fail to parse; null is returned
     * only when every one is empty or invalid.
     */
    static Theme getTheme(Tab tab) {
        if (safeParseColor(tab.toolbarColor) == null &&
                safeParseColor(tab.statusBarColor) == null &&
                safeParseColor(tab.tabBarBackground) == null &&
                safeParseColor(tab.tabBarTextColor) == null &&
                safeParseColor(tab.tabBarSelectedTextColor) == null &&
                safeParseColor(tab.tabBarSelectedImageColor) == null) {
            return null;
        }
        return new Theme(tab);
    }

    public static Integer safeParseColor(String value) {
        if (Utils.isTextEmpty(value)) return null;

        try {
            return Color.parseColor(value);
        } catch (Throwable ignored) {

        }
        return null;
    }
}
