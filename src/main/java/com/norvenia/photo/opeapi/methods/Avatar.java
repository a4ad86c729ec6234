/*
 * Builds the animated_effect method with a template_name=<name>; parameter. It passes true as the
 * animated flag, so XmlBuilder never chains a WhiteMark after it.
 */
package com.norvenia.photo.opeapi.methods;

import java.util.Locale;

public class Avatar extends AnimationAvailableMethod {

    private final String templateName;
    private final boolean animationEnabled;
    private final int animationFormatId;

    public Avatar(String templateName) {
        super(true);
        this.templateName = templateName;
        animationEnabled = false;
        animationFormatId = 3;
    }

    @Override
    protected final String getParams() {
        // Formatted with Locale.US; a null templateName is written as template_name=null;.
        return String.format(Locale.US, "template_name=%s;", templateName);
    }

    @Override
    public final String toXml() {
        return super.toXml() +
                (animationEnabled ? ("  <animation_format>mpgx" + animationFormatId + "</animation_format>\n") : "");
    }

    @Override
    protected final String getName() {
        return "animated_effect";
    }
}
