/*
 * Bag that lists plugin components of the type set by its type parameter.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPluginComponentBag<E extends IPluginComponent<?>> extends
		IMFElement, IWebMLElement, IBag {

	public List<E> getPluginComponentList();
}
