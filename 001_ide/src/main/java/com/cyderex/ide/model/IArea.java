/*
 * Defines the Area model element, which declares no methods of its own. Its whole contract comes
 * from the interfaces it extends: holding views, actions, modules, nested areas and pages, plus
 * the layout, visibility-condition, security, localization, landmark and URL-name roles.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IArea
extends IMFElement, IFloatingEventsContainer, IViewContainer, IActionContainer, IModuleContainer, IAreaContainer, IAbstractPageContainer, IPageContainer, IMasterContainerContainer, IComponentConfigurationHolder, ILandmarkElement, IProtectedElement, ISecureElement, ILocalizedElement, ICustomURLNameElement, IDefaultElement, IDefaultElementReference, ILandmarkElementsReference, ITargetNavigationFlowElement, IGridVisibilityConditionConfigurator, ICellVisibilityConditionConfigurator, IAttributeVisibilityConditionConfigurator, IFieldVisibilityConditionConfigurator, IEventVisibilityConditionConfigurator, IWebMLXYElement, ITransparencyElement, ILayoutManagerConfigurator, ICellLayoutConfigurator, IGridLayoutConfigurator, IFrameLayoutConfigurator, IAttributeLayoutConfigurator, IFieldLayoutConfigurator, IEventLayoutConfigurator, IPageLayoutConfigurator, IRolesReference, IURLNameCustomer {
    
    /**
     * IAreaProject inherits this name unchanged, because it declares no name of its own.
     */
    public static final String QUALIFIED_NAME = "Area";

}
