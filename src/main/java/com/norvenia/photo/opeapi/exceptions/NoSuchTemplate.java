package com.norvenia.photo.opeapi.exceptions;

/**
 * The requested template or combo does not exist. effectName is filled in by the step that asked
 * for it.
 */
public class NoSuchTemplate extends OpeApiException {

    public String effectName;

    public NoSuchTemplate(String description) {
        super(null, description);
    }

    public NoSuchTemplate(String code, String description) {
        super(code, description);
    }

    @Override
    public String toString() {
        return "'" + effectName + "' " + super.toString();
    }
}
