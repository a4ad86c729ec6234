/*
 * Produces the collage method, whose parameters are the template name, then the text
 * Base64-encoded when non-empty, then animation=true; only when animated.
 */
package com.norvenia.photo.opeapi.methods;

import android.text.TextUtils;

import com.norvenia.photo.opeapi.XmlBuilder;

public class Collage extends AnimationAvailableMethod {

    private final String templateName;
    private final String text;

    public Collage(String templateName, String text, boolean animated) {
        super(animated);
        this.templateName = templateName;
        this.text = text;
    }

    @Override
    protected final String getParams() {
        // Template a, text hi and animated give template_name=a;text=aGk;animation=true;, each
        // part closed by its own semicolon.
        StringBuilder sb = new StringBuilder("template_name=" + templateName + ";");
        if(!TextUtils.isEmpty(text)) {
            sb.append(XmlBuilder.encodeBase64Param("text", text));
        }
        if(animated) {
            sb.append(XmlBuilder.formatParam("animation", Boolean.valueOf(animated)));
        }
        return sb.toString();
    }

    @Override
    protected final String getName() {
        return "collage";
    }
}
