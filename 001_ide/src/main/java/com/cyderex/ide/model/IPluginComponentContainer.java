/*
 * Container for plugin components of one type, reached through its bag or as a direct list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPluginComponentContainer<E extends IPluginComponent<?>>
		extends IMFElement, IInteractionFlowElement {

	public IPluginComponentBag<?> getPluginComponentBag();

	public List<E> getPluginComponentList();
}
