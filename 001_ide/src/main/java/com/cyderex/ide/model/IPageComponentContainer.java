/*
 * View component container that also exposes its children as a typed list of page components.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPageComponentContainer extends IMFElement, IWebMLElement,
		IViewComponentContainer {

	public List<IPageComponent> getPageComponentList();
}
