/*
 * Placeholder TemplateModel built from an id and an icon URL, with every other template argument
 * fixed.
 */
package com.norvenia.photolab.models;

public class StubModel extends TemplateModel {
    /**
     * A single row of three aspect values, shared by every StubModel built with the short
     * constructor.
     */
    public static final float[][] DEFAULT_ASP = new float[][]{{0.75f, 1.0f, 1.33f}};

    public StubModel(long id, String iconUrl) {
        // apiType 1, which ProcessingModel.ApiType.get maps to AVATAR; no zip preparation and no
        // tags.
        this(id, iconUrl, 1, DEFAULT_ASP, false, null);
    }

    public StubModel(long id, String iconUrl, int apiType, float[][] aspects, boolean prepareZip, String[] tags) {
        // Only id, icon URL, apiType, aspects, prepareZip and tags vary; the name is JSON with a
        // single "en" entry.
        super(id, "{\"en\": \"StubModel\"}", prepareZip, false, false, false,
                false, false, false, false, false, true, apiType, aspects,
                false, false, "", iconUrl, 0, 0, false, false, false,
                null, 1, tags, null, 1.0f, null, 1.0f, null, null, 1.0f);
    }
}
