/*
 * Exception carrying a code and description; both message getters return the code alone if
 * description is empty, the description alone if code is empty, else "code : description", e.g.
 * "-1002 : x".
 */
package com.norvenia.photo.opeapi.exceptions;

import com.norvenia.photolab.utils.Utils;

public class OpeApiException extends Exception {
  public final String code;
  public final String description;

  public OpeApiException(String code, String description) {
    this.code = code;
    this.description = description;
  }

  @Override
  public String getMessage() {
    return getLocalizedMessage();
  }

  @Override
  public String getLocalizedMessage() {
    if(Utils.isTextEmpty(description)) {
      return code;
    }
    if(Utils.isTextEmpty(code)) {
      return description;
    }
    return code + " : " + description;
  }
}
