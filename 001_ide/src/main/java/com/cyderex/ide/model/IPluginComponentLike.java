/*
 * Plugin-component-like element that resolves the closest plugin component to it.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPluginComponentLike extends IMFElement, ISubUnitsContainer,
		IGenericPluginComponent, IVRulesContainer {

	public IPluginComponent<?> getClosestPluginComponent();
}
