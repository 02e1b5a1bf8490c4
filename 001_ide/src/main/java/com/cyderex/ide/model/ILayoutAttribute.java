/*
 * Layout entry typed as an interactor part of IAttribute, so its getReferenceElement returns an
 * IAttribute; it also has attribute visibility and attribute layout configurator roles.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent an attribute usage
 */
public interface ILayoutAttribute
  extends
  IMFElement,
  IWebMLElement,
  ILayoutComponentInteractorPart<IAttribute>,
  IAttributeVisibilityConditionConfigurator,
  IAttributeLayoutConfigurator {
  String QUALIFIED_NAME = "layout:Attribute";
  String ATTRIBUTE_REF_ATTRIBUTE_NAME = "attribute";
}
