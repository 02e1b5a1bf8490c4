package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * Abstraction for all the elements that can, at the same time, be a
 * IMobilePanel or a IViewContainer
 */
public interface IMobileViewContainer
  extends
  IMFElement,
  IMobilePanel,
  ICustomLocationContainer,
  ITransparencyElement,
  IViewContainer,
  IComponentConfigurationHolder,
  IGridVisibilityConditionConfigurator,
  ICellVisibilityConditionConfigurator,
  IAttributeVisibilityConditionConfigurator,
  IFieldVisibilityConditionConfigurator,
  IEventVisibilityConditionConfigurator,
  ILayoutManagerConfigurator,
  ICellLayoutConfigurator,
  IGridLayoutConfigurator,
  IFrameLayoutConfigurator,
  IAttributeLayoutConfigurator,
  IFieldLayoutConfigurator,
  IEventLayoutConfigurator,
  IPageLayoutConfigurator,
  IScreenLayoutConfigurator,
  IWebMLXYElement {
  
}
