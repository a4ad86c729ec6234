/*
 * Static helpers for the composition REST client. It starts social-provider authentication through
 * RestClient and converts between a comma-separated list of three-letter property keys and an int
 * bitmask. getFixedMask and getFixedPropsString map the same eight keys to the same bits, so a
 * mask read from a string can be written back. Unknown keys are dropped, and the output order is
 * fixed rather than preserved: "rot,pos" gives 3, which gives "pos,rot".
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;

public class ApiHelper {

    /**
     * The provider is sent by its name, and the idfa comes from AnalyticsDeviceInfo.getInstance.
     */
    public static Call<CompositionAPI.AuthResult> auth(Context context, SocialProvider socialProvider, String accessToken) {
        String idfa = AnalyticsDeviceInfo.getInstance(context).idfa;
        return RestClient.getClient(context)
                .auth(socialProvider.getName(), accessToken, idfa);
    }

    /**
     * Builds a display name from the Build fields. When the model already begins with the
     * manufacturer, only the capitalized model is used: manufacturer "acme" with model "acme X1"
     * gives "Acme X1", while model "X1" gives "Acme X1" by joining both.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character, using Locale.US so the result does not depend on the
     * device locale. Text that Utils.isTextEmpty rejects yields an empty string, and a string
     * whose first letter is already uppercase is returned as is.
     */
    private static String capitalize(String s) {
        if (Utils.isTextEmpty(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
        }
    }

    /**
     * Splits on commas and ORs in one bit per recognised key. Matching is exact and
     * case-sensitive, so a key with surrounding spaces adds nothing. Example: "pos,scl,txt" gives
     * 1|4|0x10 = 21.
     */
    public static int getFixedMask(String jsonStringProps) {
        int fixedMask = 0;

        // Input shorter than one three-letter key cannot match anything, so null or short input
        // returns 0 without splitting.
        if (jsonStringProps != null && jsonStringProps.length() >= 3 /* see minimum keys length */) {
            String[] props = jsonStringProps.split(",");

            for (String prop : props) {
                switch (prop) {
                    case "pos":
                        fixedMask |= 1;
                        break;
                    case "rot":
                        fixedMask |= 2;
                        break;
                    case "scl":
                        fixedMask |= 4;
                        break;
                    case "del":
                        fixedMask |= 8;
                        break;
                    case "txt":
                        fixedMask |= 0x10;
                        break;
                    case "clr":
                        fixedMask |= 0x20;
                        break;
                    case "tfc":
                        fixedMask |= 0x40;
                        break;
                    case "stl":
                        fixedMask |= 0x80;
                        break;
                }
            }
        }

        return fixedMask;
    }

    /**
     * A mask of zero maps to null rather than an empty string, so callers must handle null.
     * Example: 21 gives "pos,scl,txt".
     */
    public static String getFixedPropsString(int fixedMask) {
        if (fixedMask == 0) return null;

        ArrayList<String> list = new ArrayList<>();

        if ((fixedMask & 1) != 0) {
            list.add("pos");
        }

        if ((fixedMask & 2) != 0) {
            list.add("rot");
        }

        if ((fixedMask & 4) != 0) {
            list.add("scl");
        }

        if ((fixedMask & 0x10) != 0) {
            list.add("txt");
        }

        if ((fixedMask & 0x20) != 0) {
            list.add("clr");
        }

        if ((fixedMask & 0x40) != 0) {
            list.add("tfc");
        }

        if ((fixedMask & 0x80) != 0) {
            list.add("stl");
        }

        // The del bit (8) is checked last, so "del" always ends the list whatever its bit
        // position: 9 gives "pos,del".
        if ((fixedMask & 8) != 0) {
            list.add("del");
        }

        return TextUtils.join(",", list);
    }
}
