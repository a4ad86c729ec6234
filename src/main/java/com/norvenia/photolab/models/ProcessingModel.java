/*
 * Bundles the template to run with per-request text and an optional watermark. getApiType maps the
 * template's numeric apiType onto the ApiType enum.
 */
package com.norvenia.photolab.models;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;

public class ProcessingModel {

    public final TemplateModel templateModel;
    public final String user_text;
    public final String watermark;

    public ProcessingModel(Context context, TemplateModel templateModel) {
        this.templateModel = templateModel;
        this.user_text = null;
        // The watermark is set only when Utils.ensureUnlockedInApp returns true and the template
        // is animated; otherwise it is null. This constructor always leaves user_text null.
        this.watermark = Utils.ensureUnlockedInApp(context) && templateModel.animated ? "Photo Lab app" : null;
    }

    public ApiType getApiType() {
        return ApiType.get(templateModel.apiType);
    }

    public enum ApiType {
        DEFAULT, CARICATURE, AVATAR;

        /**
         * 1 maps to AVATAR and 2 to CARICATURE; every other value, including 0 and negatives, maps
         * to DEFAULT.
         */
        public static ApiType get(int value) {
            if (value == 1) {
                return AVATAR;
            } else if (value == 2) {
                return CARICATURE;
            }

            return DEFAULT;
        }
    }
}
