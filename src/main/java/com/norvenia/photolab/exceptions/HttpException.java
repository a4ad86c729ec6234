/*
 * An IOException holding a numeric code and an optional description; its message is the code
 * alone, or the code, a space and the description, such as 404 with "Not Found" giving "404 Not
 * Found".
 */
package com.norvenia.photolab.exceptions;

import com.norvenia.photolab.utils.Utils;

import java.io.IOException;

public class HttpException extends IOException {

    public final Integer code;
    public final String description;

    public HttpException(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        // A null code becomes the text "null" here.
        String str = String.valueOf(code);
        if (Utils.isEmpty(description)) return str;
        return str + " " + description;
    }
}
