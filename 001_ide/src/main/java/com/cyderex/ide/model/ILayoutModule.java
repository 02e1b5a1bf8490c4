package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent in a layout a reference to a IModule present in the page
 */
public interface ILayoutModule
  extends
  IMFElement,
  IWebMLElement,
  ILayoutInteractor<IModule>,
  IAttributeVisibilityConditionConfigurator,
  ICellVisibilityConditionConfigurator,
  IGridVisibilityConditionConfigurator,
  IFieldVisibilityConditionConfigurator,
  IEventVisibilityConditionConfigurator,
  ICellLayoutConfigurator,
  IGridLayoutConfigurator,
  IFrameLayoutConfigurator,
  IAttributeLayoutConfigurator,
  IFieldLayoutConfigurator,
  IEventLayoutConfigurator {
  /**
   * Qualified name uses the layout: prefix, like the other layout parts.
   */
  String QUALIFIED_NAME = "layout:Module";

  /**
   * Attribute with the id of the IModule this entry places, the E of ILayoutInteractor.
   */
  String MODULE_ID_ATTRIBUTE_NAME = "moduleId";
}
