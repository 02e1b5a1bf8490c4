/*
 * Plugin component typed by its container, reachable through both a parent bag and a parent
 * container.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPluginComponent<E extends IPluginComponentContainer<?>>
		extends IMFElement, IInteractionFlowElement, ISourceDataFlowElement,
		ICustomDescriptorElement, IPluginComponentLike, IWebMLXYElement {

	public IPluginComponentBag<?> getParentBag();

	/**
	 * Deprecated for this type, beside the typed bag and container accessors.
	 */
	@Override
	@Deprecated
	public IMFElement getParentElement();

	public E getParentPluginComponentContainer();
}
