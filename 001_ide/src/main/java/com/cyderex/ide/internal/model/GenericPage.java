/*
 * Abstract page element that exposes its custom locations, link sequences, link propagation
 * settings and component configurations as typed lists. Each list comes from a relative path
 * evaluated against the wrapped element, and the localized flag is read from an attribute.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;

import java.util.List;

import org.dom4j.Element;

abstract class GenericPage extends WebPanel implements IGenericPage {

	public GenericPage(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final List<ICustomLocation> getCustomLocationList() {
		return selectElements("layout:CustomLocation", null);
	}

	@Override
	public final List<ILinkSequence> getLinkSequenceList() {
		return selectElements("LinkSequence", null);
	}

	@Override
	public final List<ICustomLinkPropagations> getCustomLinkPropagations() {
		return selectElements("CustomLinkPropagations", null);
	}

	@Override
	public final boolean isLocalized() {
		// Only the exact string "true" turns localization on, so "TRUE" or a missing attribute
		// gives false.
		return "true".equals(valueOf("@localized"));
	}

	@Override
	public final List<IComponentConfiguration> getComponentConfigurationList() {
		return selectElements("layout:ComponentConfiguration", null);
	}
}
