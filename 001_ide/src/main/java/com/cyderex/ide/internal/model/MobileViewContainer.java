/*
 * Adds lists of the layout-prefixed CustomLocation and ComponentConfiguration child elements to
 * the panel's component lookups, running each selection again on every call.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IMobileViewContainer;

import java.util.List;

import org.dom4j.Element;

abstract class MobileViewContainer extends MobilePanel implements
		IMobileViewContainer {

	public MobileViewContainer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final List<ICustomLocation> getCustomLocationList() {
		return selectElements(
				"layout:CustomLocation", null);
	}

	public final List<IComponentConfiguration> getComponentConfigurationList() {
		return selectElements(
				"layout:ComponentConfiguration", null);
	}

}
