/*
 * Screen set that can hold screens, nested screen sets, views, actions, modules, toolbars and
 * floating events, and carries protection, roles, realm, layout and position settings.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IScreenSet extends IMFElement, IFloatingEventsContainer,
		IViewContainer, IActionContainer, IModuleContainer,
		IScreenSetContainer, IScreenContainer, IToolbarContainer,
		IProtectedElement, IRolesReference, IComponentConfigurationHolder,
		IIFMLRealmDefiner, ILayoutManagerConfigurator,
		IScreenLayoutConfigurator, IWebMLXYElement, ITransparencyElement {

	public static final String QUALIFIED_NAME = "ScreenSet";

}
