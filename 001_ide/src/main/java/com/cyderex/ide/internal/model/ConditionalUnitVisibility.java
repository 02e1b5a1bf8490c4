/*
 * Model wrapper for the layout-prefixed ConditionalUnitVisibility element, with
 * IConditionalUnitVisibility as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalUnitVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public class ConditionalUnitVisibility extends WebMLElement implements
  IConditionalUnitVisibility {
  /**
   * The qualified name specific to this class, resolved with the webml model name. It hides the
   * inherited QNAME field of the same name.
   */
  @SuppressWarnings("hiding")
  public static final QName QNAME = getQName(
    "layout:ConditionalUnitVisibility", "webml");

  private static final Class<IConditionalUnitVisibility> PUBLIC_TYPE = IConditionalUnitVisibility.class;

  public ConditionalUnitVisibility(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public Class<IConditionalUnitVisibility> getPublicType() {
    return PUBLIC_TYPE;
  }
}
