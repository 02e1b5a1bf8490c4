/*
 * dom4j element for a literal: its image becomes the text and its type code becomes a readable
 * "type" attribute.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLConstant;

public class SQLConstantImpl extends SQLDomElementImpl implements SQLConstant {

  public SQLConstantImpl(SQLQueryDocImpl ownerQuery) {
    super(ownerQuery, SQLConstant.TAG);
  }

  /**
   * For example, add("42", NUM) gives the text 42 and type="number". An unknown code leaves typ
   * null, so dom4j adds no type attribute and removes any earlier one.
   */
  public void add(String image, int type) {
    addText(image);
    String typ = null;
    switch (type) {
    case STR:
      typ = "string";
      break;
    case NUM:
      typ = "number";
      break;
    case BOOL:
      typ = "boolean";
      break;
    case SYSVAR:
      typ = "system-variable";
      break;
    default:
      break;

    }
    addAttribute("type", typ);
  }

}
