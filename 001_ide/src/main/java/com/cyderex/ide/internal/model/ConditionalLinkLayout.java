/*
 * Model wrapper for the layout-prefixed ConditionalLinkLayout element that exposes
 * IConditionalLinkLayout as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalLinkLayout;

import org.dom4j.Element;
import org.dom4j.QName;

public class ConditionalLinkLayout extends WebMLElement implements
  IConditionalLinkLayout {
  /**
   * This QNAME keeps the layout prefix and shadows the inherited constant of the same name, so
   * lookups find this element type.
   */
  @SuppressWarnings("hiding")
  public static final QName QNAME = getQName("layout:ConditionalLinkLayout",
    "webml");

  private static final Class<IConditionalLinkLayout> PUBLIC_TYPE = IConditionalLinkLayout.class;

  public ConditionalLinkLayout(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public Class<IConditionalLinkLayout> getPublicType() {
    return PUBLIC_TYPE;
  }
}
