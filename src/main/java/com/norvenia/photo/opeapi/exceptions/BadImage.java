/*
 * Error with code -1002 whose toString prefixes the quoted uri field, printing 'null' when uri was
 * never set.
 */
package com.norvenia.photo.opeapi.exceptions;

public class BadImage extends OpeApiException {

    public final static int ERROR_CODE = -1002;
    public String uri;

    public BadImage(String description) {
        super(Integer.toString(ERROR_CODE), description);
    }

    protected BadImage(String s1, String s2) {
        super(s1, s2);
    }

    @Override
    public String toString() {
        return "'" + uri + "' " + super.toString();
    }
}
