package com.norvenia.photolab.models.config;

import com.norvenia.aiportraits.R;

/**
 * name is the key into Settings.badges; resId is the fallback drawable.
 */
public enum Settings$BadgeKind {
    NEW("new", R.drawable.badge_new),
    PRO("pro", R.drawable.badge_pro),
    PROMO("promo", R.drawable.badge_promo);

    public final String name;
    public final int resId;

    Settings$BadgeKind(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }
}
