package com.norvenia.photolab.models.config;

import java.util.ArrayList;

/**
 * The downloaded config: rules, settings, effects (templates), groups (categories) and tabs.
 * DbImpl.fillDb stores effects, groups and tabs; Settings.edit stores the settings.
 */
public class Config {
    public Config.Rules rules;
    public Settings settings;
    public ArrayList<Effect> effects;
    public ArrayList<Config.Group> groups;
    public ArrayList<Tab> tabs;

    public static class Rules {
        public String version;
    }

    /**
     * A category. type "promo" marks a promo category; extras is an optional content (a screen
     * for promo categories) kept with the group.
     */
    public static class Group {
        public int id;
        public String legacyId;
        public LocalizedString title;
        public String type;
        public String preview;
        public int promoInApp;
        public Sort sort;
        public Content extras;
        public ArrayList<Content> content;
    }
}
