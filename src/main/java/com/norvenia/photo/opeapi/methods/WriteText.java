/*
 * Base of write_text methods: the name is fixed by a final getName, while subclasses may extend
 * getParams, which defaults to the Base64-encoded text.
 */
package com.norvenia.photo.opeapi.methods;

import com.norvenia.photo.opeapi.XmlBuilder;

public abstract class WriteText extends BaseMethod {

    protected final String text;

    public WriteText(String text) {
        this.text = text;
    }

    @Override
    protected String getParams() {
        return XmlBuilder.encodeBase64Param("text", text);
    }

    @Override
    protected final String getName() {
        return "write_text";
    }
}
