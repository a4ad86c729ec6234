/*
 * Models one navigation tab read from a database cursor row and decides which screen fragment
 * shows it. The constructor copies the row's columns and builds a TabTheme, which either applies a
 * fixed gender-based profile style or parses the row's JSON theme into colour overrides.
 * findTabType works out a tab type from a tab's config contents, and getTabFragment turns a type,
 * id and legacyId into a Fragment with its arguments. The type constants link the two: each value
 * findTabType can return is one getTabFragment dispatches on.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.HackathonTabFragment;
import com.norvenia.photolab.fragments.ProfileFragment;
import com.norvenia.photolab.fragments.PromoFragment;
import com.norvenia.photolab.fragments.SimilarFragment;
import com.norvenia.photolab.fragments.WebTabFragment;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.fragments.WAStickersTabFragment;

import java.util.ArrayList;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import android.graphics.Color;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Theme;
import com.norvenia.photolab.models.config.Content.Screen;
import com.norvenia.photolab.models.config.Content.Fx;
import com.norvenia.photolab.models.config.Content.Combo;
import com.norvenia.photolab.models.config.Content.Category;

public class Tab {

    // tab ids
    public static final int COMPOSITION_TAB_ID = 0x03E8;
    /**
     * Fixed tab ids, a separate number space from the type constants further down.
     */
    public static final int POPULAR_TAB_ID = 0x0002;
    public static final int PROFILE_TAB_ID = 0x044C;
    public static final int SIMILAR_TAB_ID = 0x04B0;
    public static final int HACKATHON_TAB_ID = 0x1b58;
    public static final int FEELSLIKE_TAB_ID = 0x03F3;
    public static final int BLACK_FRIDAY_TAB_ID = 0x1F;
    public static final int WHATSAPP_STICKER_TAB_ID = 0x7E1;

    public final int id; // from db
    public final int type;
    public final String title;
    public final String legacyId;
    public final Tab.TabTheme theme;
    public final long longId;
    public final boolean promoInApp;

    public Tab(Context context, Cursor cursor, ColumnIndex.Tab columns) {
        this.id = cursor.getInt(columns.id);
        this.type = cursor.getInt(columns.type);
        // Packs type into the upper bits and id into the low 16, so keys stay distinct only while
        // id fits in 16 bits and is not negative; e.g. type 9, id 5 gives 589829.
        this.longId = (type << 16) | id;
        this.title = cursor.getString(columns.title);
        this.legacyId = cursor.getString(columns.legacyId);
        this.promoInApp = cursor.getInt(columns.promoInApp) == 1;
        // Runs last because TabTheme reads the type already read from the row.
        this.theme = new Tab.TabTheme(context, cursor, columns, type);
    }

    public Fragment getTabFragment(Context context) {
        return getTabFragment(context, this.id, this.type, this.legacyId);
    }

    /**
     * Each named type has its own fragment class and argument builder; every other type, including
     * CATEGORIES_LIST, FX_CONTENT_LIST and MIXED_CONTENT_LIST, falls through to
     * ContentListFragment.
     */
    public static Fragment getTabFragment(Context context, int id, int type, String legacyId) {
        Class<? extends Fragment> cls;

        final Bundle args;
        if (type == COMPOSITION) {
            cls = CompositionFragment.class;
            args = CompositionFragment.createArgs(id, legacyId);
        } else if (type == PROMO) {
            cls = PromoFragment.class;
            args = PromoFragment.createArguments(id);
        } else if (type == PROFILE) {
            cls = ProfileFragment.class;
            args = ProfileFragment.newArguments(id);
        } else if (type == SIMILAR) {
            cls = SimilarFragment.class;
            args = new Bundle();
        } else if (type == FEED_LINK) {
            cls = FeedFragment.class;
            args = FeedFragment.createTabArguments(id, legacyId);
        } else if (type == WEB) {
            cls = WebTabFragment.class;
            args = WebTabFragment.newArguments(id, legacyId);
        } else if (type == HACKATHON) {
            cls = HackathonTabFragment.class;
            // The hackathon tab is built with WebTabFragment's argument builder.
            args = WebTabFragment.newArguments(id, legacyId);
        } else if (type == WHATSAPP_STICKER) {
            cls = WAStickersTabFragment.class;
            args = new Bundle();
        } else {
            // The first argument is 2400000 for CATEGORIES_LIST and 2200000 for anything else, and
            // the flag is true only for MIXED_CONTENT_LIST.
            args = ContentListFragment.newContentArguments((type == CATEGORIES_LIST) ?
                            2400000 : 2200000, id, legacyId,
                    type == MIXED_CONTENT_LIST);
            cls = ContentListFragment.class;
        }

        return Fragment.instantiate(context, cls.getName(), args);
    }

    /**
     * Throws IllegalArgumentException for screens unknown or unsupported on this device, so
     * callers must be ready to drop the tab.
     */
    public static int findTabType(final Context context, final ArrayList<Content> tabContents,
                                  final int tabIndex, final Config config) {
        final boolean screenTab;
        {
            // An empty list makes this get throw IndexOutOfBoundsException.
            final Content first = tabContents.get(0);
            // Only a tab holding exactly one Screen is matched by screen id; each screen id here
            // equals the value of the type constant it returns.
            screenTab = (tabContents.size() == 1 && (first instanceof Content.Screen));
            if (screenTab) {
                final int screenId = first.id;
                switch (screenId) {
                    case 6: {
                        return CATEGORIES_LIST; //skip list, just category(fx list)
                    }
                    case 12: {
                        return SIMILAR;
                    }
                    case 9: {
                        return COMPOSITION;
                    }
                    case 10: {
                        // Promo tabs exist only where the device holds portrait orientation.
                        if (!Utils.shouldHoldPortraitOrientation(context)) {
                            throw new IllegalArgumentException("No promo on tablet");
                        }
                        return PROMO;
                    }
                    case 11: {
                        return PROFILE;
                    }
                    case 17: {
                        // Stickers need Marshmallow or later and a config flag that says the
                        // stickers tab is valid.
                        if (!Utils.isMarshmallowPlus() || !config.settings.isStickersTabValid()) {
                            throw new IllegalArgumentException("StickersTab NOT Valid");
                        }
                        return WHATSAPP_STICKER;
                    }
                    case 15: {
                        return FEED_LINK;
                    }
                    case 14: {
                        if (!Utils.isLollipopPlus()) {
                            throw new IllegalArgumentException("No WebTab before Lollipop");
                        }
                        return WEB;
                    }
                    case 16: {
                        if (!Utils.isLollipopPlus()) {
                            throw new IllegalArgumentException("No Hackathon before Lollipop");
                        }
                        return HACKATHON;
                    }
                    default:
                        throw new IllegalArgumentException("Unknown screen type: " + screenId);
                }
            }
        }

        {
            // Items other than Category, Fx and Combo are ignored; a tab is a single-kind list
            // only if every remaining item is of one class.
            Content prev = null;
            boolean allEqual = true;

            for (final Content content : tabContents) {
                //instanceof classes
                //Category, Fx, Combo
                if (!((content instanceof Content.Category)
                        || (content instanceof Content.Fx)
                        || (content instanceof Content.Combo))) {
                    //skip other content
                    continue;
                }

                if (prev != null) {
                    // isAssignableFrom also accepts a subclass of the previous item's class; e.g.
                    // Fx, Fx, Category fails at the third item and returns MIXED_CONTENT_LIST.
                    allEqual = prev.getClass().isAssignableFrom(content.getClass());
                }

                //too much variation
                if (!allEqual) {
                    return MIXED_CONTENT_LIST;
                }
                prev = content;
            }

            // All categories in tab
            if (prev instanceof Content.Category) {
                // A tab of only Combo items, or with no Category, Fx or Combo at all, passes both
                // checks and ends up MIXED_CONTENT_LIST.
                return CATEGORIES_LIST;
            }
            if (prev instanceof Content.Fx) {
                return FX_CONTENT_LIST;
            }
        }

        return MIXED_CONTENT_LIST;
    }

    /**
     * Values for screen-based tabs match the screen ids handled in findTabType.
     */
    public static final int COMPOSITION = 9;
    public static final int PROMO = 10;
    public static final int PROFILE = 11;
    public static final int SIMILAR = 12;
    public static final int CATEGORIES_LIST = 6;
    public static final int FEED_LINK = 15;
    public static final int WEB = 14;
    public static final int HACKATHON = 16;
    public static final int WHATSAPP_STICKER = 17;

    //custom types

    // ContentListFragment handles all fx and category lists
    public static final int FX_CONTENT_LIST = 10000;

    /**
     * Equals 11000, kept apart from FX_CONTENT_LIST and from the screen-based values.
     */
    public static final int MIXED_CONTENT_LIST = FX_CONTENT_LIST + 1000;

    /**
     * Carries no members and is discarded after compilation, so it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TabType {
        }

    /**
     * Each colour is a boxed Integer so that null can mean the row gives no override for it.
     */
    public static class TabTheme {

            public final Integer tabBarBackground;
            public final Integer tabBarTextColor;
            public final Integer tabBarSelectedTextColor;
            public final Integer tabBarSelectedImageColor;
            public final Integer statusBarColor;
            public final Integer toolbarColor;
            public final String icon;

            TabTheme(Context context, Cursor cursor, ColumnIndex.Tab columns, int type) {
                // The fixed profile style needs settings support, the PROFILE type, a known
                // gender, the Facebook social provider and a stored token; failing any check falls
                // back to the row's own icon and theme.
                boolean supported = Settings.isProfileThemeSupported(context) && type == Tab.PROFILE;

                Profile.Gender gender = null;
                if (supported) {
                    gender = Profile.getGender(context);
                    supported = gender != null && UserToken.getSocialProvider(context) == SocialProvider.Facebook && UserToken.hasToken(context);
                }

                if (supported) {
                    // Female profiles get a fully fixed palette and return before the stored JSON
                    // theme is read.
                    if (gender == Profile.Gender.Female) {
                        this.icon = "http://images.example/a/t/default/ic_my_profile_female.png";
                        this.toolbarColor = Color.parseColor("#fb2ab4");
                        this.statusBarColor = Color.parseColor("#e72ab4");
                        this.tabBarBackground = Color.parseColor("#ffffff");
                        this.tabBarTextColor = Color.parseColor("#6e6e6e");
                        this.tabBarSelectedTextColor = Color.parseColor("#fb2ab4");
                        this.tabBarSelectedImageColor = Color.parseColor("#fb2ab4");
                        return;
                    } else {
                        // Male profiles replace only the icon; colours still come from the row's
                        // JSON theme below.
                        this.icon = "http://images.example/a/t/default/ic_my_profile_male.png";
                    }
                } else {
                    this.icon = cursor.getString(columns.icon);
                }

                Theme theme;
                // A missing or unparsable theme JSON leaves theme null, so each colour field
                // becomes null apart from the stickers status bar.
                try {
                    String json = cursor.getString(columns.theme);
                    theme = (json != null) ? Helper.getGson().fromJson(json, Theme.class) : null;
                } catch (Throwable e) {
                    e.printStackTrace();
                    theme = null;
                }

                // Each colour goes through Theme.safeParseColor separately, so one bad value
                // leaves the others in place.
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
}
