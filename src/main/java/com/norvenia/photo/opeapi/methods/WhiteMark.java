/*
 * Write-text method whose params are the Base64 text followed by fixed placement, format, colour
 * and font settings.
 */
package com.norvenia.photo.opeapi.methods;

public class WhiteMark extends WriteText {

    public WhiteMark(String text) {
        super(text);
    }

    @Override
    protected final String getParams() {
        return super.getParams() + "tl=(0.95,0.5);tr=(0.95,0.01);bl=(0.99,0.5);br=(0.99,0.01);format=6;red=255;green=255;blue=255;font=Segoe UI";
    }
}
