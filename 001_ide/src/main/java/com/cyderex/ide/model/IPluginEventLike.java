/*
 * Plugin-event-like element that resolves the closest plugin event to it.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPluginEventLike extends IMFElement, ISubEventsContainer,
		IGenericPluginComponent {

	public IPluginEvent getClosestPluginEvent();
}
