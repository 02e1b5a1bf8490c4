/*
 * Model wrapper for the layout-prefixed ConditionalLinkVisibility element whose public type is
 * IConditionalLinkVisibility.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalLinkVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public class ConditionalLinkVisibility extends WebMLElement implements
  IConditionalLinkVisibility {
  /**
   * This class's own qualified name, in the layout prefix and resolved for the webml model. It
   * hides the same-named inherited constant.
   */
  @SuppressWarnings("hiding")
  public static final QName QNAME = getQName("layout:ConditionalLinkVisibility",
    "webml");

  private static final Class<IConditionalLinkVisibility> PUBLIC_TYPE = IConditionalLinkVisibility.class;

  public ConditionalLinkVisibility(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public Class<IConditionalLinkVisibility> getPublicType() {
    return PUBLIC_TYPE;
  }
}
