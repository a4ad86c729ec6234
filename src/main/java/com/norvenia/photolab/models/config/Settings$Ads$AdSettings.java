package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * One ad slot description. The JSON key unit_id maps to unitId.
 */
public class Settings$Ads$AdSettings {
    public int id;
    public String type;
    public String provider;
    @SerializedName("unit_id")
    public String unitId;
    public int[] fail;
    public int[] items;
    public String url;
    public String action;

    public Settings$Ads$AdSettings() {
    }

    /**
     * The copy shares the fail and items arrays with other, so changing an element in one changes
     * it in both.
     */
    public Settings$Ads$AdSettings(Settings$Ads$AdSettings other) {
        this(other.id, other.type, other.provider, other.unitId, other.fail, other.items, other.url, other.action);
    }

    public Settings$Ads$AdSettings(int id, String type, String provider, String unitId, int[] fail, int[] items, String url, String action) {
        this.id = id;
        this.type = type;
        this.provider = provider;
        this.unitId = unitId;
        this.fail = fail;
        this.items = items;
        this.url = url;
        this.action = action;
    }

    @Override
    public String toString() {
        // Prints unit_id, matching the JSON key rather than the field name.
        return "AdSettings{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", provider='" + provider + '\'' +
                ", unit_id='" + unitId + '\'' +
                ", fail=" + Arrays.toString(fail) +
                ", items=" + Arrays.toString(items) +
                ", url='" + url + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
