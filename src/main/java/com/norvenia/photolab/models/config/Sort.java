/*
 * Resolves device-targeted id lists, read from JSON through the shared Helper Gson instance,
 * against the current device's analytics parameters. getTopIds and getPosIds walk an outer map
 * keyed by a device parameter name. From each inner map they pick the entry whose key is a prefix
 * of that parameter's lowercased value, use the "other" entry only when nothing matches, and merge
 * the picked lists across parameters. Device parameters are read on every call, so results follow
 * the current device state.
 */
package com.norvenia.photolab.models.config;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;

public class Sort {

    public static final String TAG = Utils.getTag(Sort.class);

    private static final String OTHER = "other";

    /**
     * Parameter name to (value prefix or "other") to a map from list position to id; read by
     * getPosIds.
     */
    public HashMap<String, HashMap<String, LinkedHashMap<Integer, Long>>> pos;
    /**
     * Parameter name to (value prefix or "other") to an id array; read by getTopIds.
     */
    public HashMap<String, HashMap<String, long[]>> top;

    public String getSortJson() {
        return Helper.getGson().toJson(this);
    }

    public static String getSortJson(Sort sort) {
        return (sort == null) ? null : Helper.getGson().toJson(sort);
    }

    public static Sort create(String json) {
        return Helper.getGson().fromJson(json, Sort.class);
    }

    /**
     * Returns null, not an empty list, when top is null or no parameter resolves to any ids.
     */
    public ArrayList<Long> getTopIds(Context context) {
        if (top == null) {
            return null;
        }

        AnalyticsDeviceInfo di = AnalyticsDeviceInfo.getInstance(context);

        LinkedHashMap<String, String> deviceParams = di.getDeviceParams(context);

        ArrayList<Long> allTopIds = new ArrayList<>();
        for (String key : top.keySet()) {
            HashMap<String, long[]> map = top.get(key);
            if (Utils.isMapEmpty(map)) {
                continue;
            }

            String value = deviceParams.get(key);
            long[] topIds = null;
            long[] defaultValue = map.get(OTHER);
            // Only the device value is lowercased, so inner keys must be lowercase to match; e.g.
            // "US-CA" becomes "us-ca" and matches key "us". If several keys are prefixes, HashMap
            // iteration order decides which one wins.
            if (!Utils.isTextEmpty(value)) {
                value = value.toLowerCase(Locale.US);
                for (String locationKey : map.keySet()) {
                    if (value.startsWith(locationKey)) {
                        topIds = map.get(locationKey);
                        // A prefix match drops the fallback, so a matched but empty list skips
                        // this parameter rather than falling back to "other".
                        defaultValue = null;
                        break;
                    }
                }
            }

            if (Utils.isLongArrayEmpty(topIds)) {
                if (Utils.isLongArrayEmpty(defaultValue)) {
                    continue;
                }
                topIds = defaultValue;
            }

            // Ids repeated across parameters are kept once, at their first position; contains
            // makes this quadratic in the merged size.
            for (long aTopIds : topIds) {
                if (!allTopIds.contains(aTopIds)) {
                    allTopIds.add(aTopIds);
                }
            }
        }

        if (Utils.isCollectionEmpty(allTopIds)) {
            return null;
        }

        return allTopIds;
    }

    /**
     * Returns null when pos is null or no valid position survives the merge.
     */
    public TreeMap<Integer, Long> getPosIds(Context context) {
        if (pos == null) {
            return null;
        }

        AnalyticsDeviceInfo di = AnalyticsDeviceInfo.getInstance(context);

        LinkedHashMap<String, String> deviceParams = di.getDeviceParams(context);

        TreeMap<Integer, Long> allPosIds = new TreeMap<>();
        for (String key : pos.keySet()) {
            HashMap<String, LinkedHashMap<Integer, Long>> map = pos.get(key);
            if (Utils.isMapEmpty(map)) {
                continue;
            }
            String value = deviceParams.get(key);
            LinkedHashMap<Integer, Long> posIds = null;
            LinkedHashMap<Integer, Long> defaultValue = map.get(OTHER);
            if (!Utils.isTextEmpty(value)) {
                value = value.toLowerCase(Locale.US);
                for (String locationKey : map.keySet()) {
                    if (value.startsWith(locationKey)) {
                        posIds = map.get(locationKey);
                        defaultValue = null;
                        break;
                    }
                }
            }
            if (Utils.isMapEmpty(posIds)) {
                if (Utils.isMapEmpty(defaultValue)) {
                    continue;
                }
                posIds = defaultValue;
            }

            // Null and negative positions are skipped, and a position already taken by an earlier
            // parameter keeps its id; the TreeMap orders by position, so {3=9} seen before {3=4,
            // 0=2} merges to {0=2, 3=9}.
            for (Integer idPosition : posIds.keySet()) {
                if (idPosition != null && idPosition >= 0 && allPosIds.get(idPosition) == null) {
                    allPosIds.put(idPosition, posIds.get(idPosition));
                }
            }
        }
        if (allPosIds.size() == 0) {
            return null;
        }

        return allPosIds;
    }

}
