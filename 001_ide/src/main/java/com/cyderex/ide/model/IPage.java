/*
 * Page model type that gathers panel, layout grid, security, URL naming, parameter declaration,
 * roles and flow-target contracts in one interface.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPage extends IMFElement, IGenericPage, IPanel,
		ISpecialPageHolder, IGridContainer, IPlaceableElement,
		ILandmarkElement, IProtectedElement, ISecureElement,
		ICustomDescriptorElement, ICustomURLNameElement, IHomeViewElement,
		IDefaultElement, ISortableEventsReference,
		ITargetNavigationFlowElement, ITargetDataFlowElement,
		IParameterDeclarationHolder, IRolesReference, IURLNameCustomer {

	public static final String QUALIFIED_NAME = "Page";

	/**
	 * Attribute name read for the page's master-container setting.
	 */
	public static final String IGNORE_MASTER_CONTAINER_ATTRIBUTE_NAME = "ignoreMasterContainer";

	public boolean isContentPage();

	public boolean isTopLevel();

	/**
	 * Overridden so a page exposes its layout events as a list of ILayoutEvent.
	 */
	@Override
	public List<ILayoutEvent> getLayoutEventList();
}
