package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * <p>
 * this element represent in a layout a reference to a view component
 * present in a page
 */
public interface ILayoutComponent
  extends
  IMFElement,
  IWebMLElement,
  ILayoutInteractor<IViewComponent>,
  ILayoutEventContainer,
  IAttributeVisibilityConditionConfigurator,
  IComponentVisibilityConditionConfigurator,
  IFieldVisibilityConditionConfigurator,
  IEventVisibilityConditionConfigurator,
  IComponentLayoutConfigurator,
  IFrameLayoutConfigurator,
  IAttributeLayoutConfigurator,
  IFieldLayoutConfigurator,
  IEventLayoutConfigurator {
  /**
   * Qualified name uses the layout: prefix, like the other layout parts.
   */
  String QUALIFIED_NAME = "layout:Component";
  /**
   * Attribute with the id of the IViewComponent this entry places, the E of ILayoutInteractor.
   */
  String VIEW_COMPONENT_ID_ATTRIBUTE_NAME = "componentId";
  /**
   * @return not null list of LayoutAttribute
   */
  List<ILayoutAttribute> getLayoutAttributeList();
  /**
   * @return not null list of LayoutField
   */
  List<ILayoutField> getLayoutFieldList();
  /**
   * @return not null list of LayoutEvent
   */
  @Override
  List<ILayoutEvent> getLayoutEventList();
  /**
   * Attribute holding a panel id, stored next to the component id.
   */
  String PANEL_ID_ATTRIBUTE_NAME = "panelId";
}
