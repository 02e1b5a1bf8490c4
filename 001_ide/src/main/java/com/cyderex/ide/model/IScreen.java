/*
 * Screen model type joining the panel, mobile view container, login, protection, roles, toolbar,
 * grid and flow-target contracts.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IScreen extends IMFElement, IMobileViewContainer, IPanel,
		IHomeViewElement, ILoginPanel, IProtectedElement, IRolesReference,
		ISpecialPageHolder, IToolbarContainer, IGridContainer,
		ISortableEventsReference, ITargetNavigationFlowElement,
		ITargetDataFlowElement {

	public static final String QUALIFIED_NAME = "Screen";

	/**
	 * Attribute name read for the screen's toolbar setting.
	 */
	public static final String IGNORE_TOOLBARS_ATTRIBUTE_NAME = "ignoreToolbars";

	/**
	 * Overridden so a screen returns its layout events as ILayoutEvent entries.
	 */
	@Override
	public List<ILayoutEvent> getLayoutEventList();

}
