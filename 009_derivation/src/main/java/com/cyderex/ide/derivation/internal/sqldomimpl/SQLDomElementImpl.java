/*
 * Base dom4j element for every SQL query node: it keeps a link to the owning query document,
 * renders itself as pretty-printed XML and exposes XPath selection typed to SQLDomElement. clone
 * rebuilds a subtree through the owner's createElement, copying attributes, child elements and
 * text, so the copy can be attached elsewhere without detaching the source.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.tree.DefaultElement;

public class SQLDomElementImpl extends DefaultElement implements SQLDomElement {

  /**
   * Document that built this element; clone asks it for new elements, so copies come from the same
   * factory.
   */
  private SQLQueryDocImpl ownerQuery;

  public SQLDomElementImpl(SQLQueryDocImpl ownerQuery, String tag) {
    super(tag);
    this.ownerQuery = ownerQuery;
  }

  public String toString() {
    return toXMLString(this);
  }

  /**
   * Writes the element with pretty-print formatting into a string; also used by toString.
   */
  public static String toXMLString(Element elem) {
    try {
      StringWriter sw = new StringWriter();
      OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      FilteredXMLWriter xmlWriter = new FilteredXMLWriter(sw, outFormat, null);
    // characters above ASCII are written escaped
    xmlWriter.setMaximumAllowedCharacter(0x007f);
    xmlWriter.write(elem);
    xmlWriter.flush();
    xmlWriter.close();
    sw.flush();
    sw.close();
    // Drops leading whitespace (a null strip set means whitespace) that the pretty printer can
    // emit before the first tag.
    return StringUtils.stripStart(sw.toString(), null);
    } catch (IOException e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      return "<io-exception message=\"" + StringEscapeUtils.escapeXml(e.getMessage()) + "\">"
             + StringEscapeUtils.escapeXml(sw.toString()) + "</io-exception>";
    }
  }

  public String valueOf(String xpath) {
    return super.valueOf(xpath);
  }

  /**
   * selectNodes returns untyped nodes; the cast assumes the XPath matches only elements of this
   * tree.
   */
  @SuppressWarnings("unchecked")
  public List<SQLDomElement> selectElements(String xpath) {
    return super.selectNodes(xpath);
  }

  /**
   * Throws ClassCastException if the first match is not a SQLDomElement, such as an attribute or
   * text node; returns null when nothing matches.
   */
  public SQLDomElement selectElement(String xpath) {
    return (SQLDomElement) selectSingleNode(xpath);
  }

  @SuppressWarnings("unchecked")
  public SQLDomElement clone() {
    SQLDomElementImpl cloned = (SQLDomElementImpl) ownerQuery.createElement(getName());
    Iterator<Attribute> iter = attributeIterator();
    while (iter.hasNext()) {
      Attribute attr = iter.next();
      cloned.addAttribute(attr.getName(), attr.getValue());
    }
    // The "*" step selects child elements only, so text is copied separately below; each child
    // must be a SQLDomElementImpl for the add cast.
    for (SQLDomElement elem : selectElements("*")) {
      SQLDomElement child = elem.clone();
      cloned.add((SQLDomElementImpl) child);
    }
    // Text that is empty or only whitespace, such as the gaps between child elements, is not
    // copied.
    String text = this.getText();
    if (!StringUtils.isBlank(text)) {
      cloned.setText(text);
    }
    return cloned;
  }

  /**
   * Returns null for an element not yet attached to a parent.
   */
  public SQLDomElement getParentElement() {
    return (SQLDomElement) super.getParent();
  }

}
