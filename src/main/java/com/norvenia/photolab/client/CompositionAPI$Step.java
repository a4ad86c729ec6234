package com.norvenia.photolab.client;

import com.google.gson.annotations.SerializedName;

/**
 * One entry in a doc's step chain. Template steps use id and intermediateContent, and text steps
 * use properties.
 */
public class CompositionAPI$Step {
    //template only
    public long id;
    //text only
    public CompositionAPI$Properties properties;
    public CompositionAPI$Step$Type type;

    @SerializedName("intermediate_content")
    public CompositionAPI$Content[] intermediateContent;

    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }

    /**
     * Appends into the given builder and nests the properties' own output. Doc.getTextModels logs
     * this when a text step fails.
     */
    public StringBuilder toStringBuilder(StringBuilder sb) {
        sb.append(super.toString());
        sb.append('{');
        sb.append("id=");
        sb.append(id);
        sb.append(", type=");
        sb.append(type == null ? null : type.toString());
        sb.append(", properties=");
        if (properties != null) {
            properties.toStringBuilder(sb);
        } else {
            sb.append(properties);
        }
        sb.append('}');
        return sb;
    }
}
