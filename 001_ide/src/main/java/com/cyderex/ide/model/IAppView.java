/*
 * App view element that holds actions, screens, screen sets and toolbars. It also carries home
 * view, login panel, realm and layout configuration roles.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAppView extends IMFElement, IFloatingEventsContainer, ICydeRexView, IHomeViewElementReference,
		ILoginPanelReference, IActionContainer, IScreenSetContainer, IScreenContainer, IToolbarContainer,
		IComponentConfigurationHolder, IIFMLRealmDefiner, ILayoutManagerConfigurator, IScreenLayoutConfigurator {

	String QUALIFIED_NAME = "AppView";

}
