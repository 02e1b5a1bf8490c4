package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element point to a field of a layout component
 */
public interface ILayoutField
  extends
  IMFElement,
  IWebMLElement,
  ILayoutComponentInteractorPart<ISubUnit>,
  IFieldVisibilityConditionConfigurator,
  IFieldLayoutConfigurator {
  String QUALIFIED_NAME = "layout:Field";
  /**
   * Attribute referencing the ISubUnit that this layout field places.
   */
  String FIELD_REF_ATTRIBUTE_NAME = "field";
}
