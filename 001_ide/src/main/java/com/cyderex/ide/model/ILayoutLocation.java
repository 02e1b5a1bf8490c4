package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * <p>
 * this element represent a location where specific information is triggered
 */
public interface ILayoutLocation
  extends
  IMFElement,
  IWebMLElement,
  IGridContainer,
  ILayoutEventContainer,
  ILayoutStructure,
  IComponentConfigurationHolder,
  IGridVisibilityConditionConfigurator,
  ICellVisibilityConditionConfigurator,
  IAttributeVisibilityConditionConfigurator,
  IFieldVisibilityConditionConfigurator,
  IEventVisibilityConditionConfigurator,
  ICellLayoutConfigurator,
  IGridLayoutConfigurator,
  IFrameLayoutConfigurator,
  IAttributeLayoutConfigurator,
  IFieldLayoutConfigurator,
  IEventLayoutConfigurator {

  /**
   * @return not null list of SubPage
   */

  List<ISubPage> getSubPageList();
  /**
   * @return not null list of LayoutModule
   */
  List<ILayoutModule> getLayoutModuleList();
  /**
   * @return not null list of LayoutComponent
   */
  List<ILayoutComponent> getLayoutComponentList();
  /**
   * @return not null list of LayoutAttribute
   */
  List<ILayoutAttribute> getLayoutAttributeList();
  /**
   * @return not null list of LayoutField
   */
  List<ILayoutField> getLayoutFieldList();
  
  /**
   * Returns items as ILayoutItem, which is a supertype of the component, module, attribute and
   * field entries.
   */
  List<ILayoutItem> getLayoutItemList();

  /**
   * Returns only placeable items, the subset of layout items that carry a grid position.
   */
  List<ILayoutPlaceableItem> getLayoutPlaceableItemList();

  boolean isEmpty();

  ILayoutItem getSingleLayoutItem();
}
