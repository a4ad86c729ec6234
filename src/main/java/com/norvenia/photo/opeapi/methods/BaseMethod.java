/*
 * Renders a method as indented name and params lines; subclasses supply both strings through
 * getName and getParams.
 */
package com.norvenia.photo.opeapi.methods;

abstract public class BaseMethod {

  public String toXml() {
    return "  <name>" + getName() + "</name>\n" +
            "  <params>" + getParams() + "</params>\n";
  }

  abstract protected String getParams();
  abstract protected String getName();
}
