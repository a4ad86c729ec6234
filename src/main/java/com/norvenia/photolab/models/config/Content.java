package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.client.CompositionAPI;

import java.util.Map;

/**
 * One entry of a tab's or group's content list. The JSON "type" key ("fx", "category", "combo",
 * "link", "screen") picks the subclass; Helper's Gson reads and writes it.
 */
public class Content {

    static final String KEY_TYPE = "type";

    public static final String TYPE_FX = "fx";
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_COMBO = "combo";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_SCREEN = "screen";

    public int id;

    static Class<? extends Content> classOf(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case TYPE_FX:
                return Content.Fx.class;
            case TYPE_CATEGORY:
                return Content.Category.class;
            case TYPE_COMBO:
                return Content.Combo.class;
            case TYPE_LINK:
                return Content.Link.class;
            case TYPE_SCREEN:
                return Content.Screen.class;
            default:
                return null;
        }
    }

    /**
     * The type key of the content's class, or null for a plain Content.
     */
    public static String typeOf(Content content) {
        if (content instanceof Content.Fx) return TYPE_FX;
        if (content instanceof Content.Category) return TYPE_CATEGORY;
        if (content instanceof Content.Combo) return TYPE_COMBO;
        if (content instanceof Content.Link) return TYPE_LINK;
        if (content instanceof Content.Screen) return TYPE_SCREEN;
        return null;
    }

    /**
     * A template; id is the effect id.
     */
    public static class Fx extends Content {
    }

    /**
     * A group (category); id is the group id.
     */
    public static class Category extends Content {
    }

    /**
     * A composition; doc is what the combo cell shows.
     */
    public static class Combo extends Content {
        public CompositionAPI.Doc doc;
    }

    /**
     * A link cell. Inside screen options, start and position make it repeat in a list.
     */
    public static class Link extends Content {
        public String preview;
        public LocalizedString title;
        public String url;
        @SerializedName("app_bundle")
        public String appBundle;
        public String navigate;
        @SerializedName("in_app_id")
        public String inAppId;
        @SerializedName("web_banner_placement")
        public String webBannerPlacement;
        public int start;
        public int position;
    }

    /**
     * A whole screen; id is the screen id that models.Tab maps to a tab type.
     */
    public static class Screen extends Content {
        public Content.Screen.Options options;

        public static class Options {
            public String url;
            public Map<String, String> urls;
            public String team;
            public Content.Link[] links;
            /**
             * A promo screen's picture and what its tap does (PromoLoader.PromoModel reads them back).
             */
            @SerializedName("image_url")
            public String imageUrl;
            public String sku;
            @SerializedName("package_name")
            public String packageName;
        }
    }
}
